/*
 * Keeps Exchange ActiveSync allow and block lists in line with the proxy's own traffic decisions
 * by running a PowerShell session on a timer. startupInstance schedules Office365Task and decrypts
 * the PowerShell credentials into the secrets cache. Each run holds office365Lock while it ensures
 * a live shell, logs in when no session is active and does the daily diagnostic queries when they
 * are due. It then reads devices and mailboxes as base64 JSON, checks each device against
 * activeSyncIdCache and writes the changes back with one command per mailbox. A failed run closes
 * the shell and sets ps to null, so the next run builds a new one; shutdownInstance cancels the
 * timer and closes the shell under the same lock.
 */
package com.dalvavio.mobilecontrol.easproxy.server.powershell;

import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.dalvavio.mobilecontrol.easproxy.server.AbstractEASProxyInstance;
import com.dalvavio.mobilecontrol.easproxy.server.EASProxyInstanceException;
import com.dalvavio.mobilecontrol.easproxy.server.accesslog.model.AccessNode;
import com.dalvavio.mobilecontrol.easproxy.server.config.instance.InstanceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.config.service.ServiceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.model.TrafficPermission;
import com.dalvavio.mobilecontrol.easproxy.server.powershell.model.ActiveSyncDeviceAccessRule;
import com.dalvavio.mobilecontrol.easproxy.server.powershell.model.ActiveSyncOrganizationSettings;
import com.dalvavio.mobilecontrol.easproxy.server.powershell.model.CASMailboxDTO;
import com.dalvavio.mobilecontrol.easproxy.server.powershell.model.Mailbox;
import com.dalvavio.mobilecontrol.easproxy.server.powershell.model.MobileDevice;
import com.dalvavio.mobilecontrol.easproxy.server.util.ConfigEncrypter;
import com.dalvavio.mobilecontrol.easproxy.server.util.JsonTools;
import com.dalvavio.mobilecontrol.easproxy.server.util.SecretsCache;
import com.dalvavio.mobilecontrol.easproxy.server.util.StringUtils;

import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.openssl.EncryptionException;

public class PowershellEASProxyInstance extends AbstractEASProxyInstance{

    /**
     * Suffixes appended to the instance id to form the secrets cache keys for the PowerShell user
     * name and password.
     */
    private static final String KEY_PS_USER = "psUser";
    private static final String KEY_PS_PWD = "psPwd";
    /**
     * Runs Office365Task on the Timer's background thread; shutdownInstance cancels it before
     * closing the shell.
     */
    private final Timer timer;

    private final SecretsCache secretsCache = new SecretsCache();
    /**
     * Chosen once in the constructor and supplies every command string the task sends, so EXO and
     * legacy syntax never mix within one instance.
     */
    PowerShellTemplates powerShellTemplates;

    // Guards the PowerShell session against concurrent task runs and shutdown.
    private final Object office365Lock;

    /**
     * Current PowerShell process; null before the first run and after tryPsLogoutAndClose. It is
     * only read or replaced while office365Lock is held.
     */
    private PowerShell ps;
    /**
     * Epoch milliseconds after which the daily queries run again; it starts at 0, so the first run
     * always performs them.
     */
    private long nextDailyQueries;

    /**
     * Picks the command template set from isPsEXOSyntax; the timer is created here but only
     * scheduled in startupInstance.
     */
    public PowershellEASProxyInstance(InstanceConfiguration configuration, ServiceConfiguration serviceConfiguration) throws NoSuchAlgorithmException  {
        super(configuration, serviceConfiguration);
        office365Lock = new Object();

        //Compute Templates
        if (configuration.isPsEXOSyntax()){
            powerShellTemplates = new PowerShellEXOTemplates();
        }else{
            powerShellTemplates = new PowerShellLegacyTemplates();
        }

        timer = new Timer();
    }

    @Override
    public void startupInstance() throws EASProxyInstanceException {
        super.startupInstance();
        TimerTask task = new Office365Task();

        // Delay 0 makes the first run start at once; later runs follow every
        // getPsExecutionInterval milliseconds.
        timer.schedule(task, 0, configuration.getPsExecutionInterval());

        try {
            // Both values are decrypted with the same configured seed; any cryptographic failure
            // is wrapped in EASProxyInstanceException and startup fails.
            secretsCache.put(id + KEY_PS_USER, ConfigEncrypter.decryptKeystorePwd(configuration.getPsEncUser(), configuration.getInitialKeystorePwdSeed()));
            secretsCache.put(id + KEY_PS_PWD, ConfigEncrypter.decryptKeystorePwd(configuration.getPsEncPw(), configuration.getInitialKeystorePwdSeed()));
        } catch (EncryptionException | NoSuchPaddingException |
                IllegalBlockSizeException | NoSuchAlgorithmException |
                BadPaddingException | InvalidKeyException e) {
            throw new EASProxyInstanceException(e);
        }
    }

    /**
     * No statistics are logged for this instance type.
     */
    @Override
    public void logStatistics() {

    }

    /**
     * Timer task doing one full sync pass per run: session setup, login, queries, permission
     * checks, access log entries and list changes.
     */
    private final class Office365Task extends TimerTask {

        private void writeAccessLog(String deviceId, String username, final String permission, final String deniedMessage, final String errorMessage) {
            // The timestamp is the current Date's toString form; a rejected update is only logged
            // and never stops the run.
            AccessNode node = new AccessNode(deviceId, username, new Date().toString(), permission, deniedMessage, errorMessage);
            if (!accessLog.updateNode(node)) {
                logger.warn("could not update access log; node: {}", node);
            }
        }

        private void handleTrafficPermission(String activeSyncId, String username, TrafficPermission tp) {
            // TRAFFIC_ALLOWED gets neither message, DENIED, UNKNOWN_ACTIVE_SYNC_ID and PENDING get
            // a denied message, and any other value is recorded as a verification error.
            if (tp.equals(TrafficPermission.TRAFFIC_ALLOWED)) {
                writeAccessLog(activeSyncId, username, tp.name(), null, null);
            } else if (tp.equals(TrafficPermission.TRAFFIC_DENIED)) {
                writeAccessLog(activeSyncId, username, tp.name(), "eas traffic is forbidden", null);
            } else if (tp.equals(TrafficPermission.UNKNOWN_ACTIVE_SYNC_ID)) {
                writeAccessLog(activeSyncId, username, tp.name(), "unknown active sync id", null);
            } else if (tp.equals(TrafficPermission.PENDING)) {
                writeAccessLog(activeSyncId, username, tp.name(), "access state is pending", null);
            } else {
                writeAccessLog(activeSyncId, username, tp.name(), null, "failed to verify active sync id");
            }
        }

        private void sanitizePowerShell() throws IOException, InterruptedException {
            // The first creation enforces TLS 1.2 and, only at trace level, logs the shell
            // location and EXO modules.
            if (ps == null){
                ps = new PowerShell(configuration);
                ps.executeCommand("Enforce TLS 1.2", powerShellTemplates.getTls12EnforcementCommand());
                if (logger.isTraceEnabled()) {
                    ps.executeCommand("Log PowerShell location", powerShellTemplates.getPowerShellLocationCommand());
                    ps.executeCommand("Log PowerShell EXO modules", powerShellTemplates.getPowerShellExoModulesListCommand());
                }
            }
            // A shell that is no longer active is closed and replaced; the replacement repeats the
            // TLS 1.2 step but not the trace diagnostics.
            if (!ps.isActive()){
                ps.close();
                ps = new PowerShell(configuration);
                ps.executeCommand("Enforce TLS 1.2", powerShellTemplates.getTls12EnforcementCommand());
            }
        }

        private boolean isSessionActive() throws IOException, InterruptedException {

            // Check if there is an active connection
            List<String> result = ps.executeCommand("Check Active Connections", powerShellTemplates.getCountActiveConnectionsCommand());
            // Any first output line other than the exact text "0" counts as active, so "3" returns
            // true at once; an empty result falls through to the session check.
            if (!result.isEmpty() && !"0".equals(result.get(0))) {
                return true;
            }

            // Check if there is any active session
            result = ps.executeCommand("Check Active Sessions", powerShellTemplates.getCountActiveSessionsCommand());
            if (!result.isEmpty() && !"0".equals(result.get(0))) {
                return true;
            }
            return false;
        }

        @Override
        public void run() {
            logger.info("Starting Office 365 Task");
            // Maps mailbox name to primary SMTP address; if two mailboxes share a name, the later
            // one wins.
            final Map<String, String> userByMailboxMap = new HashMap<>();
            // Groups pending list changes by email so that manageAccess sends one command per
            // mailbox.
            Map<String, CASMailboxDTO> casMailboxByEmail = new HashMap<>();

            // Start as empty arrays so the finally block can fill them safely even when a run
            // fails before the secrets are read.
            char[] pwd = new char[0];
            char[] user = new char[0];
            // Stays false unless login returns, so a failed login never triggers a logout attempt.
            boolean loginSuccess = false;


            // Serialises runs with shutdownInstance, which closes the same shell under this lock.
            synchronized (office365Lock) {
                try {
                    sanitizePowerShell();

                    pwd = secretsCache.get(id + KEY_PS_PWD);
                    user = secretsCache.get(id + KEY_PS_USER);

                    loginSuccess = login(pwd, user);

                    if (nextDailyQueries < System.currentTimeMillis()) {
                        // The next time is set before the queries run, e.g. a run at T schedules
                        // the next daily queries for T + 86,400,000 ms, even if the queries fail.
                        nextDailyQueries = TimeUnit.DAYS.toMillis(1) + System.currentTimeMillis();
                        queryAndLogOrganizationSettings();
                        queryAndLogDeviceAccessRules();
                    }

                    MobileDevice[] devices = queryMobileDevices();
                    Mailbox[] mailboxes = queryMailboxes();

                    for (Mailbox mailbox : mailboxes) {
                        userByMailboxMap.put(mailbox.getMailboxName(), mailbox.getPrimarySmtpAddress());
                    }

                    for (MobileDevice device : devices) {
                        // Devices whose stripped username matches no mailbox name are skipped and
                        // get no access log entry.
                        final String email = userByMailboxMap.get(device.getStrippedUsername());
                        if (email == null) {
                            logger.debug("Skipping this mobile device, there is no mailbox for it: {}", device);
                            continue;
                        }
                        if (casMailboxByEmail.get(email) == null) {
                            // Created for every matched email, even when no change follows;
                            // manageAccess skips entries with empty lists.
                            casMailboxByEmail.put(email, new CASMailboxDTO());
                        }
                        final CASMailboxDTO current = casMailboxByEmail.get(email);
                        // The permission is computed for every matched device before its Exchange
                        // state is looked at.
                        TrafficPermission tp = activeSyncIdCache.getTrafficPermissionForActiveSyncId(device.getActiveSyncId(), email, device.getDeviceType(), device.getDeviceOs());
                        // Only disagreements are queued: an ALLOWED device with TRAFFIC_DENIED
                        // goes to the blocked list, and a BLOCKED or QUARANTINED device with
                        // TRAFFIC_ALLOWED goes to the allowed list. A QUARANTINED device with
                        // TRAFFIC_DENIED stays as it is.
                        switch (device.getAccessState()) {
                            case ALLOWED:
                                // move a device from allowed => blocked
                                if (tp == TrafficPermission.TRAFFIC_DENIED) {
                                    logger.info("Will move device from allowlist to blocklist: {}", device);
                                    current.addBlockedActiveSyncId(device.getActiveSyncId());
                                }
                                break;
                            case BLOCKED:
                                if (tp == TrafficPermission.TRAFFIC_ALLOWED) {
                                    logger.info("Will move device from blocklist to allowlist: {}", device);
                                    current.addAllowedActiveSyncId(device.getActiveSyncId());
                                }
                                break;
                            case QUARANTINED:
                                if (tp == TrafficPermission.TRAFFIC_ALLOWED) {
                                    logger.info("Will move device from quarantine to allowlist: {}", device);
                                    current.addAllowedActiveSyncId(device.getActiveSyncId());
                                }
                                break;
                            case DEVICE_DISCOVERY:
                                logger.info("Ignoring device for now because it's in discovery state: {}", device);
                                // Overrides the permission only for the access log; no list change
                                // is queued for a device still in discovery.
                                tp = TrafficPermission.PENDING;
                                break;
                            default:
                                logger.info("Unknown access state for {}", device);
                        }
                        // Every matched device gets an access log entry, including those with an
                        // unknown access state.
                        handleTrafficPermission(device.getActiveSyncId(), email, tp);
                    }
                    // Changes are applied only after all devices are processed, so a failure
                    // earlier in the run leaves every list unchanged for that run.
                    manageAccess(casMailboxByEmail);
                    logger.info("Successfully finished Office 365 Task.");
                } catch (InterruptedException e) {
                    // Closes the shell, restores the interrupt flag and rethrows unchecked; an
                    // exception escaping TimerTask.run ends the Timer thread, so no further runs
                    // happen.
                    tryPsLogoutAndClose(loginSuccess);
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                } catch (Exception e) {
                    // Any other failure is logged and the shell is closed and set to null, so the
                    // next scheduled run starts with a new shell and a fresh login.
                    logger.error("Office 365 Task failed {}", e.getMessage());
                    logger.debug("Stacktrace:", e);
                    tryPsLogoutAndClose(loginSuccess);
                } finally {
                    // Overwrites the arrays obtained from the secrets cache with 'X' once the run
                    // ends, whether it succeeded or not.
                    Arrays.fill(pwd, 'X');
                    Arrays.fill(user, 'X');
                }
            }
        }

        /**
         * Sends a "CASMailbox" command for each email with at least one allowed or blocked id; a
         * failure is logged with a permission hint and rethrown, so run closes the shell.
         */
        private void manageAccess(final Map<String, CASMailboxDTO> casMailboxByEmail) throws Exception {
            try {
                if (!casMailboxByEmail.isEmpty()) {
                    logger.debug("Managing mailbox access for active sync ids");
                    for (Map.Entry<String, CASMailboxDTO> entry : casMailboxByEmail.entrySet()) {
                        if (entry.getValue().allowedSize() > 0 || entry.getValue().blockedSize() > 0) {
                            logger.debug("Managing access for {} . Allowed: {} Blocked: {}", entry.getKey(), entry.getValue().allowedSize(), entry.getValue().blockedSize());
                            ps.executeCommand("CASMailbox", powerShellTemplates.getMailboxAccessControlCommand(entry.getKey(), entry.getValue().allowedIterator(), entry.getValue().blockiedIterator()));
                        }else{
                            logger.debug("Nothing to do for {}", entry.getKey());
                        }
                    }
                }
            }catch (InterruptedException e){
                throw e;
            } catch (Exception e){
                logger.error("Failed managing activesync permissions via Powershell. Please make sure the service user has proper permissions to change ActiveSync allow/block lists.");
                throw e;
            }
        }

        private Mailbox[] queryMailboxes() throws Exception {
            try {
                // Output is reduced to base64 lines and joined before it is decoded as a JSON
                // array of Mailbox; a decode failure is rethrown like a command failure.
                List<String> result = ps.executeCommand("Query Mailboxes", powerShellTemplates.getMailboxesCommand());
                result = removeNonBase64Lines(result);
                return JsonTools.fromJsonB64(PowershellEASProxyInstance.this.toSingleString(result), Mailbox[].class);
            }catch (InterruptedException e){
                throw e;
            } catch (Exception e){
                logger.error("Failed querying mailboxes via Powershell. Please make sure the service user has proper permissions to query mailboxes.");
                throw e;
            }
        }

        private MobileDevice[] queryMobileDevices() throws Exception {
            try {

                List<String> result;
                // isLegacyDeviceQuery selects the ActiveSync device command instead of the mobile
                // device command; both results are parsed as MobileDevice arrays.
                if (configuration.isLegacyDeviceQuery()) {
                    result = ps.executeCommand("Query Active Sync Devices", powerShellTemplates.getActiveSyncDevicesCommand());
                }else {
                    result = ps.executeCommand("Query Mobile Devices", powerShellTemplates.getMobileDevicesCommand());
                }
                result = removeNonBase64Lines(result);

                return JsonTools.fromJsonB64(toSingleString(result), MobileDevice[].class);
            }catch (InterruptedException e){
                throw e;
            } catch (Exception e){
                logger.error("Failed querying devices via Powershell. Please make sure the service user has proper permissions to query devices.");
                throw e;
            }
        }

        /**
         * Optional query: non-interrupt failures are logged and swallowed, so missing rights never
         * abort the sync run.
         */
        private void queryAndLogOrganizationSettings() throws InterruptedException {
            try {
                List<String> result = ps.executeCommand("Query Active Sync Organization Settings", powerShellTemplates.getActiveSyncOrganizationSettingsCommand());
                result = removeNonBase64Lines(result);
                ActiveSyncOrganizationSettings settings = JsonTools.fromJsonB64(toSingleString(result), ActiveSyncOrganizationSettings.class);
                logger.info("Organizations Active Sync default access level: {}", settings.getDefaultAccessLevel());
            }catch (InterruptedException e){
                throw e;
            } catch (Exception e){
                logger.error("Failed querying organization settings via Powershell. This is not a required command. However, if the service user is allowed to query this, the default access level is logged out.");
                logger.debug("Stacktrace", e);
            }
        }

        private void queryAndLogDeviceAccessRules() throws InterruptedException {
            try {
                List<String> result = ps.executeCommand("Query Active Sync Device Access Rules", powerShellTemplates.getActiveSyncDeviceAccessRulesCommand());

                result = removeNonBase64Lines(result);
                String queryResult = toSingleString(result);

                // Output that is blank after filtering means no rules are configured, and no
                // parsing is attempted.
                if (StringUtils.isBlank(queryResult)){
                    logger.info("No Active Sync Device Access Rules configured.");
                }
                else
                {
                    try {
                        //Try reading as array
                        List<ActiveSyncDeviceAccessRule> results = JsonTools.fromJsonB64Array(queryResult, ActiveSyncDeviceAccessRule.class);

                        logger.info("Organizations Active Sync Device Access Rules:");
                        results.forEach(logger::info);
                    } catch (MismatchedInputException e) {
                        //If only one object is returned, then it's a single json object (not array)
                        logger.info("Organizations Active Sync Device Access Rules:");
                        logger.info(JsonTools.fromJsonB64(queryResult, ActiveSyncDeviceAccessRule.class));
                    }
                }
            }catch (InterruptedException e){
                throw e;
            } catch (Exception e){
                logger.error("Failed querying Active Sync Device Access Rules via Powershell. This is not a required command. However, if the service user is allowed to query this, the default access level is logged out.");
                logger.debug("Stacktrace", e);
            }
        }

        /**
         * Sends the login script only when neither count check reports an active connection or
         * session, and returns true in both cases; a failure is logged with setup hints and
         * rethrown.
         */
        private boolean login(char[] pwd, char[] user) throws Exception {
            try
            {
                if (!isSessionActive()){
                    ps.executeCommand("Login", powerShellTemplates.getLoginScript(configuration.getPsHost(), user, pwd, configuration.isPsSkipCertCheck(), serviceConfiguration.getProxyAccessType()));
                }
                return true;
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                logger.error("The login via Powershell failed. Please ensure the following: " +
                        "This machine is able to connect to the specified host. " +
                        "The proxy settings are setup correctly. " +
                        "The host certificate is trusted. " +
                        "The credentials of the service user are correct.");
                throw e;
            }
        }
    }

    /**
     * Stops the operation.
     * Tries to close a open PowerShell session, if there is a session active.
     * Swallows all possible exceptions and just logs them out.
     * NOTE: Restores the interrupt flag if the thread was interrupted.
     */
    private void tryPsLogoutAndClose(boolean loginSuccess) {
        // Nothing to close when no shell exists, e.g. when shutdown happens before any run or
        // right after a failed run.
        if (ps == null){
            return;
        }

        try {
            // Logout is sent only while the shell is still active and only after a successful
            // login.
            if (ps.isActive() && loginSuccess) {
                //Only logout after a successful login.
                ps.executeCommand("Logout", powerShellTemplates.getLogoutScript());
            }
        } catch (Exception e) {
            logger.error("Logout failed: {}",e.getMessage());
            logger.debug("Stacktrace", e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag when the logout itself was interrupted, since the
                // exception is not rethrown.
                Thread.currentThread().interrupt();
            }
        } finally {
            // The shell is closed and cleared even if logout failed, so sanitizePowerShell builds
            // a new one on the next run.
            ps.close();
            ps = null;
        }
    }

    @Override
    public List<Future<?>> shutdownInstance() {
        logger.info("stopping Powershell instance");

        // Cancelling first stops further runs from being scheduled; a run already in progress
        // still holds the lock until it finishes.
        timer.cancel();

        synchronized (office365Lock) {
            // Passes true, so logout is attempted whenever the shell is still active.
            tryPsLogoutAndClose(true);
        }

        // Nothing runs asynchronously here, so there are no futures to wait for.
        return Collections.emptyList();
    }

    String toSingleString(List<String> results) {
        // Joins lines without separators, so a base64 payload split across lines is rebuilt, e.g.
        // ["AB", "CD"] gives "ABCD"; an empty list gives "".
        StringBuilder unifier = new StringBuilder();
        results.forEach(unifier::append);
        return unifier.toString();
    }

    /**
     * Removes all lines from the given list, that are not base64.
     * Returns a list with all base64 lines.
     */
    List<String> removeNonBase64Lines(List<String> lines) {
        // Keeps the original order of the accepted lines; rejected lines are only logged at trace
        // level.
        List<String> result = new ArrayList<>();

        for (String line : lines){
            if (isBase64(line)) {
                result.add(line);
                continue;
            }
            logger.trace("Ignoring non-base64 line: {}", line);
        }
        return result;
    }

    /**
     * Checks if the given input is valid base64.
     * NOTE: We do not know if this is valid in relation to powershell, we just compare the input with
     * the coder of Java.
     *
     * @param input The String to check
     * @return true, when the given string is valid base64 in relation to the coder of Java, false otherwise
     */
    protected boolean isBase64(final String input){
        // Null and empty input are rejected, so blank output lines never reach the JSON decoder.
        if (StringUtils.isEmpty(input)){
            return false;
        }

        try {
            // The standard alphabet is tried first and the URL-safe one second, so "ab-_" fails
            // the first decoder but is accepted by the second; a line with spaces fails both.
            Base64.getDecoder().decode(input);
            return true;
        } catch (IllegalArgumentException e){
            try {
                Base64.getUrlDecoder().decode(input);
                return true;
            } catch (IllegalArgumentException e1){
                return false;
            }
        }
    }
}
