/*
 * Turns one mail-sync account setting into OMA-DM commands for a device, and builds the command
 * that removes it again. The settings are fields that Simple XML reads and writes. toOmaDmCommands
 * wraps the payload UUID in percent-encoded braces to form the account segment, then calls one
 * private builder per setting, each producing a command whose node sits under the shared account
 * path. The four content-type builders also read the device OS version to decide whether to add a
 * name node. toOmaDmRemoveCommands reuses the same UUID segment, so it addresses the node tree the
 * add path created.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommandParameter;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.simpleframework.xml.Element;

/**
 * Subclass of Payload; it gets its UUID storage from the parent and fills in the two conversion
 * methods that turn its fields into device commands.
 */
public class EasAccount extends Payload {

    private static final long serialVersionUID = 147483178032365100L;

    /**
     * Fields marked required = true must appear in the XML, or Simple XML deserialization fails;
     * the optional ones stay null when absent, and toOmaDmCommands checks that null.
     */
    @Element(required = true)
    private String emailAddress;

    /**
     * When null, toOmaDmCommands sends no Domain command, so the device keeps whatever value it
     * already has.
     */
    @Element(required = false)
    private String domain;

    @Element(required = true)
    private String accountName;

    /**
     * Same null rule as domain: a null password sends no Password node at all, rather than a blank
     * value.
     */
    @Element(required = false)
    private String password;

    @Element(required = true)
    private String serverName;

    @Element(required = true)
    private String userName;

    /**
     * The primitive boolean and int fields default to false and 0 when set through the no-arg
     * constructor; their builders send them as "1"/"0" or as decimal text.
     */
    @Element(required = true)
    private boolean useSSL;

    @Element(required = true)
    private int schedule;

    @Element(required = true)
    private int mailAgeFilter;

    @Element(required = true)
    private boolean syncEmail;

    @Element(required = true)
    private boolean syncContacts;

    @Element(required = true)
    private boolean syncCalendar;

    @Element(required = true)
    private boolean syncTask;

    /**
     * OMA-DM operation names put on each parameter; most nodes use replace, while UseSSL and
     * AccountType use add, and only the remove path uses delete.
     */
    private static final String CMD_REPLACE       = "replace";
    private static final String CMD_DELETE        = "delete";
    private static final String CMD_ADD           = "add";

    /**
     * Every value parameter is marked chr, so numbers and flags travel as text, such as "1" or
     * "30".
     */
    private static final String FORMAT_CHR        = "chr";

    /**
     * Percent-encoded curly braces placed around the payload UUID, so the account segment reads
     * %7B<UUID>%7D inside the node URI.
     */
    private static final String BRACE_OPEN        = "%7B";
    private static final String BRACE_CLOSE       = "%7D";

    /**
     * Sent as the icon node value exactly as written; no String.format call is applied to the %s
     * placeholder.
     */
    private static final String ACCOUNT_ICON_LOCATION = "res://AccountSettingsSharedRes{ScreenResolution}!%s.office.outlook.png";
    private static final String EXCHANGE_VALUE  = "Exchange";
    /**
     * Root of every node this class writes; the account segment and one of the suffix constants
     * below are appended to it, giving for example
     * ./Vendor/MSFT/ActiveSync/Accounts/%7B<UUID>%7D/ServerName.
     */
    private static final String PREFIX           = "./Vendor/MSFT/ActiveSync/Accounts/";
    private static final String EMAIL_ADDRESS  = "/EmailAddress";
    private static final String DOMAIN  = "/Domain";
    private static final String ACCOUNT_ICON  = "/AccountIcon";
    private static final String ACCOUNT_TYPE  = "/AccountType";
    private static final String ACCOUNT_NAME  = "/AccountName";
    private static final String PASSWORD  = "/Password";
    private static final String SERVER_NAME  = "/ServerName";
    private static final String USER_NAME  = "/UserName";
    private static final String USE_SSL  = "/Options/UseSSL";
    private static final String SCHEDULE  = "/Options/Schedule";
    private static final String MAIL_AGE_FILTER  = "/Options/MailAgeFilter";
    private static final String LOGGING  = "/Options/Logging";
    /**
     * Ends in a slash so that one of the GUID constants can follow it directly, with /Enabled or
     * /Name after that.
     */
    private static final String CONTENT_TYPE  = "/Options/ContentTypes/";

    /**
     * Fixed content-type segments, each already wrapped in encoded braces; every one is paired
     * with one sync flag and one name string in its own builder.
     */
    private static final String GUID_EMAIL  = "%7Bc6d47067-6e92-480e-b0fc-4ba82182fac7%7D";
    private static final String GUID_CONTACTS  = "%7B0dd8685c-e272-4fcb-9ecf-2ead7ea2497b%7D";
    private static final String GUID_CALENDAR  = "%7B4a5d9fe0-f139-4a63-a5a4-4f31ceea02ad%7D";
    private static final String GUID_TASK  = "%7B783ae4f6-4c12-4423-8270-66361260d4f1%7D";

    private static final String GUID_ENABLED  = "/Enabled";
    private static final String GUID_NAME  = "/Name";
    private static final String GUID_EMAIL_STRING  = "Email";
    private static final String GUID_CONTACTS_STRING  = "Contacts";
    private static final String GUID_CALENDAR_STRING  = "Calendar";
    private static final String GUID_TASK_STRING  = "Task";

    /**
     * Each new instance gets a fresh random UUID in upper case, so two accounts built this way get
     * different node paths on the device.
     */
    public EasAccount() {
        super();

        String thisPayloadUUID = UUID.randomUUID().toString().toUpperCase();

        this.setPayloadUUID(thisPayloadUUID);
    }

    @Override
    public List<OmaDmCommand> toOmaDmCommands( Device aDevice ) {
        // Built once and handed to every builder, so all nodes of this account share one parent
        // segment.
        String payloadUUID = BRACE_OPEN + getPayloadUUID() + BRACE_CLOSE;

        // The list order is the order in which the commands are built; with domain and password
        // both set it holds 16 commands, and with both null it holds 14.
        List<OmaDmCommand> commands = new ArrayList<>();
        commands.add( getEmailAddressCommand( payloadUUID ) );
        // An empty string is not null, so it still produces a Domain command with an empty value.
        if( domain != null ) {
            commands.add( getDomainCommand( payloadUUID ) );
        }
        commands.add( getAccountIconCommand( payloadUUID ) );
        commands.add( getAccountTypeCommand( payloadUUID ) );
        commands.add( getAccountNameCommand( payloadUUID ) );
        if( password != null ) {
            commands.add( getPasswordCommand( payloadUUID ) );
        }
        commands.add( getServerNameCommand( payloadUUID ) );
        commands.add( getUserNameCommand( payloadUUID ) );
        commands.add( getUseSSLCommand( payloadUUID ) );
        commands.add( getScheduleCommand( payloadUUID ) );
        commands.add( getMailAgeFilterCommand( payloadUUID ) );
        commands.add( getLoggingCommand( payloadUUID ) );

        // These four calls need a non-null device whose OS and version are set, because each
        // builder reads the version string.
        commands.add( getContentTypeEmailCommand( payloadUUID, aDevice ) );
        commands.add( getContentTypeContactsCommand( payloadUUID, aDevice ) );
        commands.add( getContentTypeCalendarCommand( payloadUUID, aDevice ) );
        commands.add( getContentTypeTaskCommand( payloadUUID, aDevice ) );


        return commands;
    }

    /**
     * One delete on the account root node; under OMA-DM, deleting an interior node removes its
     * child nodes, so no per-setting deletes are built.
     */
    @Override
    public List<OmaDmCommand> toOmaDmRemoveCommands( Device aDevice ) {
        String payloadUUID = BRACE_OPEN + getPayloadUUID() + BRACE_CLOSE;

        List<OmaDmCommand> command = new ArrayList<>();
        command.add( getRemoveCommand( payloadUUID ) );

        return command;
    }

    /**
     * The parameter carries only a node and the delete type, with no format or value, since a
     * delete has no payload.
     */
    private OmaDmCommand getRemoveCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID);
        params[0].setType(CMD_DELETE);

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    private OmaDmCommand getContentTypeTaskCommand(String payloadUUID, Device aDevice) {
        // Prefix test on the version text: "8.0.1" and "8.10" both count as legacy, while "8" or
        // "10.0" do not.
        boolean legacyCommands = aDevice.getOs().getVersion().startsWith("8.0") || aDevice.getOs().getVersion().startsWith("8.1");

        OmaDmCommand omaDmCmd = new OmaDmCommand();
        List<OmaDmCommandParameter> params = new ArrayList<>();

        OmaDmCommandParameter paramEnabled = new OmaDmCommandParameter();
        paramEnabled.setNode(PREFIX + payloadUUID + CONTENT_TYPE + GUID_TASK + GUID_ENABLED);
        paramEnabled.setFormat(FORMAT_CHR);
        paramEnabled.setType(CMD_REPLACE);
        // The flag is sent as "1" or "0" in text form; a task account with syncTask false still
        // gets its Enabled node, set to "0".
        if( syncTask ) {
            paramEnabled.setValue("1");
        } else {
            paramEnabled.setValue("0");
        }
        params.add( paramEnabled );

        // OS versions 8.0 and 8.1 additionally get the content type name node
        if( legacyCommands ){
            OmaDmCommandParameter paramName = new OmaDmCommandParameter();
            paramName.setNode(PREFIX + payloadUUID + CONTENT_TYPE + GUID_TASK + GUID_NAME);
            paramName.setFormat(FORMAT_CHR);
            paramName.setType(CMD_REPLACE);
            paramName.setValue(GUID_TASK_STRING);
            params.add( paramName );
        }

        // A list is used because the parameter count is one or two depending on the OS check, and
        // the command API takes an array.
        omaDmCmd.setParameter(params.toArray(new OmaDmCommandParameter[params.size()]));

        return omaDmCmd;
    }

    /**
     * Same shape as the task builder: an Enabled node from syncCalendar, plus a Name node set to
     * "Calendar" only on the legacy versions.
     */
    private OmaDmCommand getContentTypeCalendarCommand(String payloadUUID, Device aDevice) {
        boolean legacyCommands = aDevice.getOs().getVersion().startsWith("8.0") || aDevice.getOs().getVersion().startsWith("8.1");

        OmaDmCommand omaDmCmd = new OmaDmCommand();
        List<OmaDmCommandParameter> params = new ArrayList<>();

        OmaDmCommandParameter paramEnabled = new OmaDmCommandParameter();
        paramEnabled.setNode(PREFIX + payloadUUID + CONTENT_TYPE + GUID_CALENDAR + GUID_ENABLED);
        paramEnabled.setFormat(FORMAT_CHR);
        paramEnabled.setType(CMD_REPLACE);
        if( syncCalendar ) {
            paramEnabled.setValue("1");
        } else {
            paramEnabled.setValue("0");
        }
        params.add( paramEnabled );

        if( legacyCommands ){
            OmaDmCommandParameter paramName = new OmaDmCommandParameter();
            paramName.setNode(PREFIX + payloadUUID + CONTENT_TYPE + GUID_CALENDAR + GUID_NAME);
            paramName.setFormat(FORMAT_CHR);
            paramName.setType(CMD_REPLACE);
            paramName.setValue(GUID_CALENDAR_STRING);
            params.add( paramName );
        }

        omaDmCmd.setParameter(params.toArray(new OmaDmCommandParameter[params.size()]));

        return omaDmCmd;
    }

    /**
     * Same shape again, driven by syncContacts, with the name "Contacts" added on 8.0/8.1 devices.
     */
    private OmaDmCommand getContentTypeContactsCommand(String payloadUUID, Device aDevice) {
        boolean legacyCommands = aDevice.getOs().getVersion().startsWith("8.0") || aDevice.getOs().getVersion().startsWith("8.1");

        OmaDmCommand omaDmCmd = new OmaDmCommand();
        List<OmaDmCommandParameter> params = new ArrayList<>();

        OmaDmCommandParameter paramEnabled = new OmaDmCommandParameter();
        paramEnabled.setNode(PREFIX + payloadUUID + CONTENT_TYPE + GUID_CONTACTS + GUID_ENABLED);
        paramEnabled.setFormat(FORMAT_CHR);
        paramEnabled.setType(CMD_REPLACE);
        if( syncContacts ) {
            paramEnabled.setValue("1");
        } else {
            paramEnabled.setValue("0");
        }
        params.add( paramEnabled );

        if( legacyCommands ){
            OmaDmCommandParameter paramName = new OmaDmCommandParameter();
            paramName.setNode(PREFIX + payloadUUID + CONTENT_TYPE + GUID_CONTACTS + GUID_NAME);
            paramName.setFormat(FORMAT_CHR);
            paramName.setType(CMD_REPLACE);
            paramName.setValue(GUID_CONTACTS_STRING);
            params.add( paramName );
        }

        omaDmCmd.setParameter(params.toArray(new OmaDmCommandParameter[params.size()]));

        return omaDmCmd;
    }

    /**
     * Email content type: the Enabled node comes from syncEmail, and on legacy versions a Name
     * node with "Email" is added, so the command holds one or two parameters.
     */
    private OmaDmCommand getContentTypeEmailCommand(String payloadUUID, Device aDevice) {
        boolean legacyCommands = aDevice.getOs().getVersion().startsWith("8.0") || aDevice.getOs().getVersion().startsWith("8.1");

        OmaDmCommand omaDmCmd = new OmaDmCommand();
        List<OmaDmCommandParameter> params = new ArrayList<>();

        OmaDmCommandParameter paramEnabled = new OmaDmCommandParameter();
        paramEnabled.setNode(PREFIX + payloadUUID + CONTENT_TYPE + GUID_EMAIL + GUID_ENABLED);
        paramEnabled.setFormat(FORMAT_CHR);
        paramEnabled.setType(CMD_REPLACE);
        if( syncEmail ) {
            paramEnabled.setValue("1");
        } else {
            paramEnabled.setValue("0");
        }
        params.add( paramEnabled );

        if( legacyCommands ){
            OmaDmCommandParameter paramName = new OmaDmCommandParameter();
            paramName.setNode(PREFIX + payloadUUID + CONTENT_TYPE + GUID_EMAIL + GUID_NAME);
            paramName.setFormat(FORMAT_CHR);
            paramName.setType(CMD_REPLACE);
            paramName.setValue(GUID_EMAIL_STRING);
            params.add( paramName );
        }

        omaDmCmd.setParameter(params.toArray(new OmaDmCommandParameter[params.size()]));

        return omaDmCmd;
    }

    /**
     * The logging node is always set to "0"; no field controls it.
     */
    private OmaDmCommand getLoggingCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID + LOGGING);
        params[0].setFormat(FORMAT_CHR);
        params[0].setType(CMD_REPLACE);
        params[0].setValue("0");

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    /**
     * The int is written as decimal text with no range check, so 3 becomes "3" and a negative
     * value is sent as is.
     */
    private OmaDmCommand getMailAgeFilterCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID + MAIL_AGE_FILTER);
        params[0].setFormat(FORMAT_CHR);
        params[0].setType(CMD_REPLACE);
        params[0].setValue(String.valueOf(mailAgeFilter));

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    /**
     * Converted the same way as the mail age filter; for example, a schedule of 15 sends "15".
     */
    private OmaDmCommand getScheduleCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID + SCHEDULE);
        params[0].setFormat(FORMAT_CHR);
        params[0].setType(CMD_REPLACE);
        params[0].setValue(String.valueOf(schedule));

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    /**
     * Unlike most settings this node uses add; the boolean maps to "1" or "0".
     */
    private OmaDmCommand getUseSSLCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID + USE_SSL);
        params[0].setFormat(FORMAT_CHR);
        params[0].setType(CMD_ADD);
        if( useSSL ) {
            params[0].setValue("1");
        } else {
            params[0].setValue("0");
        }

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    /**
     * The value is passed straight from the field; a null userName, though required in XML, is not
     * checked here.
     */
    private OmaDmCommand getUserNameCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID + USER_NAME);
        params[0].setFormat(FORMAT_CHR);
        params[0].setType(CMD_REPLACE);
        params[0].setValue(userName);

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    /**
     * Server name is copied unchanged into the node value, with no trimming or URL validation.
     */
    private OmaDmCommand getServerNameCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID + SERVER_NAME);
        params[0].setFormat(FORMAT_CHR);
        params[0].setType(CMD_REPLACE);
        params[0].setValue(serverName);

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    /**
     * Only called when password is non-null, so the value set here is never null.
     */
    private OmaDmCommand getPasswordCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID + PASSWORD);
        params[0].setFormat(FORMAT_CHR);
        params[0].setType(CMD_REPLACE);
        params[0].setValue(password);

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    private OmaDmCommand getAccountNameCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID + ACCOUNT_NAME);
        params[0].setFormat(FORMAT_CHR);
        params[0].setType(CMD_REPLACE);
        params[0].setValue(accountName);

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    /**
     * Uses add and a fixed value rather than a field, so every account of this class is sent the
     * same account type.
     */
    private OmaDmCommand getAccountTypeCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID + ACCOUNT_TYPE);
        params[0].setFormat(FORMAT_CHR);
        params[0].setType(CMD_ADD);
        params[0].setValue(EXCHANGE_VALUE);

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    /**
     * Uses replace and the fixed icon location string; no field changes this node.
     */
    private OmaDmCommand getAccountIconCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID + ACCOUNT_ICON);
        params[0].setFormat(FORMAT_CHR);
        params[0].setType(CMD_REPLACE);
        params[0].setValue(ACCOUNT_ICON_LOCATION);

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    /**
     * Only reached when domain is non-null, as guarded in toOmaDmCommands.
     */
    private OmaDmCommand getDomainCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID + DOMAIN);
        params[0].setFormat(FORMAT_CHR);
        params[0].setType(CMD_REPLACE);
        params[0].setValue(domain);

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    /**
     * Always the first command in the list that toOmaDmCommands returns.
     */
    private OmaDmCommand getEmailAddressCommand(String payloadUUID) {
        OmaDmCommand omaDmCmd = new OmaDmCommand();
        OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
        params[0]= new OmaDmCommandParameter();
        params[0].setNode(PREFIX + payloadUUID + EMAIL_ADDRESS);
        params[0].setFormat(FORMAT_CHR);
        params[0].setType(CMD_REPLACE);
        params[0].setValue(emailAddress);

        omaDmCmd.setParameter(params);
        return omaDmCmd;
    }

    /**
     * Plain accessors with no validation; a change made through them shows up only in commands
     * built after the call.
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public int getSchedule() {
        return schedule;
    }

    public void setSchedule(int schedule) {
        this.schedule = schedule;
    }

    public int getMailAgeFilter() {
        return mailAgeFilter;
    }

    public void setMailAgeFilter(int mailAgeFilter) {
        this.mailAgeFilter = mailAgeFilter;
    }

    public boolean isSyncEmail() {
        return syncEmail;
    }

    public void setSyncEmail(boolean syncEmail) {
        this.syncEmail = syncEmail;
    }

    public boolean isSyncContacts() {
        return syncContacts;
    }

    public void setSyncContacts(boolean syncContacts) {
        this.syncContacts = syncContacts;
    }

    public boolean isSyncCalendar() {
        return syncCalendar;
    }

    public void setSyncCalendar(boolean syncCalendar) {
        this.syncCalendar = syncCalendar;
    }

    public boolean isSyncTask() {
        return syncTask;
    }

    public void setSyncTask(boolean syncTask) {
        this.syncTask = syncTask;
    }
}
