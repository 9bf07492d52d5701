package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceViolationAction;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRole;
import com.dalvavio.mobilecontrol.server.os.Os;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.WordUtils;
import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;

/**
 * Strings which are needed during the creation of log entries.
 */
public abstract class AuditStrings {

    /**
     * Encoding for all MDM file fields
     */
    public static final String ENCODING = "UTF-8";

    /**
     * equal for audit log entries
     */
    public static final String EQUALS = "=";

    /**
     * of  for audit log entries
     */
    public static final String OF = " of ";

    /**
     * by for audit log entries
     */
    public static final String BY = " by ";

    /**
     * for for audit log entries
     */
    public static final String FOR = " for ";

    /**
     * ' to ' for audit log entries
     */
    public static final String QUOTE_TO_QUOTE = "' to '";

    /**
     * is for audit log entries
     */
    public static final String IS = "is";

    /**
     * get for audit log entries
     */
    public static final String GET = "get";

    /**
     *  changed from '  for audit log entries
     */
    public static final String CHANGED_FROM_QUOTE = " changed from '";

    /**
     * changed from 'null' to '
     */
    public static final String CHANGED_FORM_NULL_TO_QUOTE = " changed from 'null' to '";

    /**
     * ' to 'null'
     */
    public static final String QUOTE_TO_NULL = "' to 'null'";


    /**
     * Tab character
     */
    public static final String TAB = "\t";

    /**
     * closing brackets
     */
    public static final String CLOSE_BRACKETS = ")]";

    /**
     * closing brackets with colon
     */
    public static final String CLOSE_BRACKETS_COLON = ")]:";

    /**
     * open round bracket
     */
    public static final String BRACKET_OPEN_ROUND = "(";

    /**
     * open square bracket
     */
    public static final String BRACKET_OPEN_SQUARE = "[";

    /**
     * close round bracket
     */
    public static final String BRACKET_CLOSE_ROUND = ")";

    /**
     * close square bracket
     */
    public static final String BRACKET_CLOSE_SQUARE = "]";

    /**
     * ='
     */
    public static final String EQUALS_QUOTE = "='";

    /**
     * '
     */
    public static final String QUOTE = "'";

    /**
     * Platform
     */
    public static final String PLATFORM = "Platform=";

    /**
     * Version
     */
    public static final String VERSION = "Version=";

    /**
     * Name
     */
    public static final String NAME = "Name=";

    /**
     * Type
     */
    public static final String TYPE = "Type=";

    /**
     * comma
     */
    public static final String COMMA = ", ";

    /**
     * error message if member variable reflection failed
     */
    public static final String REFLECT_ERROR = "could not reflect member variables to create log entry";

    /**
     * error message if a stream could not be closed
     */
    public static final String STREAM_CLOSE_ERROR = "could not close input stream";

    /**
     * error message if file could not be loaded
     */
    public static final String FILE_LOAD_ERROR = "could not load file";

    /**
     * ID
     */
    public static final String ID = "ID=";

    /**
     * MDM file content
     */
    public static final String MDMFILECONTENT = "MdmFileContent='";

    /**
     * Subject
     */
    public static final String SUBJECT = "Subject=";

    /**
     * Severity
     */
    public static final String SEVERITY = "Severity=";

    /**
     * Visible for users
     */
    public static final String VISIBLE_FOR_USERS = "VisibleForUsers=";

    /**
     * Visible for admins
     */
    public static final String VISIBLE_FOR_ADMINS = "VisibleForAdmins=";

    /**
     * Start date
     */
    public static final String START_DATE = "StartDate=";

    /**
     * End date
     */
    public static final String END_DATE = "EndDate=";

    ///////////////////////////////////
    // START: Class type identifiers //
    ///////////////////////////////////

    // fields that contain class type and identifier
    /**
     * [AndroidProfile(ID=
     */
    public static final String BRACKETS_ANDROIDPROFILE_ID = "[AndroidProfile(ID=";
    /**
     * [AppReputation(ID=
     */
    public static final String BRACKETS_APPREPUTATION_ID = "[AppReputation(ID=";
    /**
     * [App(ID=
     */
    public static final String BRACKETS_APP_ID = "[App(ID=";

    public static final String BRACKETS_APPLE_VPP_USER_FOR_USER_NAME = "[AppleVppUser(Username=";
    /**
     * [AssignedObject(ID=
     */
    public static final String BRACKETS_ASSIGNEDOBJECT_ID = "[AssignedObject(ID=";

    /**
     * [ComplianceCriteria(Key=
     */
    public static final String BRACKETS_COMPLIANCECRITERIA_KEY = "[ComplianceCriteria(Key=";

    /**
     * [ComplianceCriteriaSet(Name=
     */
    public static final String BRACKETS_COMPLIANCECRITERIASET_NAME = "[ComplianceCriteriaSet(Name=";

    /**
     * [ComplianceCriteriaSet(ID=
     */
    public static final String BRACKETS_COMPLIANCECRITERIASET_ID = "[ComplianceCriteriaSet(ID=";

    /**
     * [ComplianceViolationAction(Key=
     */
    public static final String BRACKETS_COMPLIANCEVIOLATIONACTION_KEY = "[ComplianceViolationAction(Key=";

    /**
     * [Customer(ID=
     */
    public static final String BRACKETS_CUSTOMER_ID = "[Customer(ID=";

    /**
     * [CustomerProperty(Key=
     */
    public static final String BRACKETS_CUSTOMERPROPERTY_KEY = "[CustomerProperty(Key=";

    /**
     * [Device(ID=
     */
    public static final String BRACKETS_DEVICE_ID = "[Device(ID=";

    /**
     * [DeviceGroup(ID=
     */
    public static final String BRACKETS_DEVICEGROUP_ID = "[DeviceGroup(ID=";

    /**
     * [DeviceProperty(Key=
     */
    public static final String BRACKETS_DEVICEPROPERTY_KEY = "[DeviceProperty(Key=";

    /**
     * [ExternalUser(ID=
     */
    public static final String BRACKETS_EXTERNALUSER_ID = "[ExternalUser(ID=";

    /**
     * [InternalUser(ID=
     */
    public static final String BRACKETS_INTERNALUSER_ID = "[InternalUser(ID=";

    /**
     * [InternalUserGroup(ID=
     */
    public static final String BRACKETS_INTERNALUSERGROUP_ID = "[InternalUserGroup(ID=";

    /**
     * [IosProfile(ID=
     */
    public static final String BRACKETS_IOSPROFILE_ID = "[IosProfile(ID=";

    /**
     * [ManagedDocument(ID=
     */
    public static final String BRACKETS_MANAGEDDOCUMENT_ID = "[ManagedDocument(ID=";

    /**
     * [ManagedObject(ID=
     */
    public static final String BRACKETS_MANAGEDOBJECT_ID = "[ManagedObject(ID=";

    /**
     * [ManagedObjectProperty(Key=
     */
    public static final String BRACKETS_MANAGEDOBJECTPROPERTY_KEY = "[ManagedObjectProperty(Key=";

    /**
     * [ManagedObjectRevision(ID=
     */
    public static final String BRACKETS_MANAGEDOBJECTREVISION_ID = "[ManagedObjectRevision(ID=";

    /**
     * [MdmFile(ID=
     */
    public static final String BRACKETS_MDMFILE_ID = "[MdmFile(ID=";

    /**
     * [MdmRole(Name=
     */
    public static final String BRACKETS_MDMROLE_NAME = "[MdmRole(Name=";

    /**
     * [MdmSystem(Key=
     */
    public static final String BRACKETS_MDMSYSTEM_KEY = "[MdmSystem(Key=";

    /**
     * [MdmUser(ID=
     */
    public static final String BRACKETS_MDMUSER_ID = "[MdmUser(ID=";

    /**
     * [MdmUserProperty(Key=
     */
    public static final String BRACKETS_MDMUSERPROPERTY_KEY = "[MdmUserProperty(Key=";

    /**
     * [Os(Platform=
     */
    public static final String BRACKETS_OS_PLATFORM = "[Os(Platform=";

    /**
     * [SystemMessage(ID=
     */
    public static final String BRACKETS_SYSTEMMESSAGE_ID = "[SystemMessage(ID=";

    /**
     * [TaskBundle(ID=
     */
    public static final String BRACKETS_TASKBUNDLE_ID = "[TaskBundle(ID=";

    /**
     * [TaskBundleTask(ID=
     */
    public static final String BRACKETS_TASKBUNDLETASK_ID = "[TaskBundleTask(ID=";

    /**
     * [TaskBundleTaskProperty(ID=
     */
    public static final String BRACKETS_TASKBUNDLETASKPROPERTY_KEY = "[TaskBundleTaskProperty(ID=";

    /**
     * [Transition(ID=
     */
    public static final String BRACKETS_TRANSITION_ID = "[Transition(ID=";

    /**
     * [User(Name=
     */
    public static final String BRACKETS_USER_NAME = "[User(Name=";

    /**
     * [UserProperty(Key=
     */
    public static final String BRACKETS_USERPROPERTY_KEY = "[UserProperty(Key=";

    /**
     * [WindowsPhoneProfile(ID=
     */
    public static final String BRACKETS_WPPROFILE_ID = "[WindowsPhoneProfile(ID=";

    /**
     * [AppleDepDevice(SerialNumber=
     */
    public static final String BRACKETS_APPLE_DEP_DEVICE_SERIAL_NUMBER = "[AppleDepDevice(SerialNumber=";

    /**
     * [AppleDepProfile(ID=
     */
    public static final String BRACKETS_APPLE_DEP_PROFILE_ID = "[AppleDepProfile(ID=";

    /**
     * [WindowsDesktopProfile(ID=
     */
    public static final String BRACKETS_WDPROFILE_ID = "[WindowsDesktopProfile(ID=";

    /**
     * customer property name
     */
    public static final String CUSTOMER_FIELD = "customer";

    /**
     * customer name property name
     */
    public static final String CUSTOMER_NAME_FIELD = "name";

    /*********************************
     * START constants for exception *
     *********************************/

    /**
     * error message if member variable reflection failed
     */
    public static final String REFLECT_ERROR_CUSTOMER_NAME = "could not reflect member variables" +
            " to read out customer name for log entry";

    /**
     * error message - unexpected return type while reading out customer.
     */
    public static final String UNEXPECTED_RETURN_TYPE_CUSTOMER = "unexpected return type while reading out customer" +
            " for log entry";

    /**
     * error message - unexpected return type while reading out customer name.
     */
    public static final String UNEXPECTED_RETURN_TYPE_CUSTOMER_NAME = "unexpected return type while reading out customer" +
            " name for log entry";

    /*******************************
     * END constants for exception *
     *******************************/


    /**
     * Creates the entry for creation action
     *
     * @param clazz
     * @param validMember
     * @param entity
     * @param logEntry
     * @param logger
     */
    public static void insertEntryCreator( Class<?> clazz, Set<String> validMember,
            Object entity, StringBuilder logEntry, Logger logger ) {
        // reflect class for getting field names and values
        Field[] fieldReflection = clazz.getDeclaredFields();
        for ( Field field : fieldReflection ) {
            // skip id field and other irrelevant fields like Enum serialVersionUID
            if ( !validMember.contains( field.getName() ) ) {
                continue;
            }
            try {
                Object appender;
                StringBuilder tempBuilder;
                tempBuilder = new StringBuilder();
                // get field (reflect modifier getter in domain class)
                // if bool or boolean use "is" during getter invocation
                if ( field.getType().equals( boolean.class ) ||
                        field.getClass().equals( Boolean.class ) ) {
                    appender = clazz.getMethod( AuditStrings.IS + WordUtils.capitalize(
                            field.getName() ) )
                            .invoke( entity );
                } else {
                    appender = clazz.getMethod( AuditStrings.GET + WordUtils.capitalize(
                            field.getName() ) )
                            .invoke( entity );
                }
                // append field name and value
                tempBuilder.append( AuditStrings.TAB )
                        .append( field.getName() )
                        .append( AuditStrings.EQUALS_QUOTE );
                if ( appender instanceof List ) {
                    appendListItems( tempBuilder, ( List<Object> ) appender );
                } else {
                    appendIdReferenceOrToString( tempBuilder, appender );
                }
                tempBuilder.append( AuditStrings.QUOTE );
                // append field to audit log entry
                logEntry.append( tempBuilder.toString() );

            } catch ( Exception ex ) {
                logger.debug( ex );
                logger.warn( AuditStrings.REFLECT_ERROR );
            }
        }

    }

    /**
     * Appends list items to string builder
     *
     * @param tempBuilder string builder object
     * @param appender    list object
     */
    private static void appendListItems( StringBuilder tempBuilder,
            List<Object> appender ) {
        for ( Object item : appender ) {
            tempBuilder.append( AuditStrings.BRACKET_OPEN_ROUND );
            if ( item instanceof DeviceGroup ) {
                tempBuilder.append( AuditStrings.ID )
                        .append( ( ( DeviceGroup ) item ).getDeviceGroupId() );
            } else if ( item instanceof Os ) {
                tempBuilder.append( AuditStrings.PLATFORM )
                        .append( ( ( Os ) item ).getPlatform() )
                        .append( AuditStrings.COMMA )
                        .append( AuditStrings.VERSION )
                        .append( ( ( Os ) item ).getVersion() );
            } else if ( item instanceof Customer ) {
                tempBuilder.append( AuditStrings.ID )
                        .append( ( ( Customer ) item ).getCustomerId() )
                        .append( AuditStrings.COMMA )
                        .append( AuditStrings.NAME )
                        .append( ( ( Customer ) item ).getName() );
            } else if ( item instanceof ComplianceViolationAction ) {
                tempBuilder.append( ( ( ComplianceViolationAction ) item ).getActionKey() )
                        .append( AuditStrings.EQUALS )
                        .append( ( ( ComplianceViolationAction ) item ).getValue() );
            } else if ( item instanceof InternalUserGroup ) {
                tempBuilder.append( AuditStrings.ID )
                        .append( ( ( InternalUserGroup ) item ).getInternalUserGroupId() );
            } else {
                tempBuilder.append( item );
            }
            tempBuilder.append( AuditStrings.BRACKET_CLOSE_ROUND );
        }
    }

    /**
     * Appends id and type in square brackets or state.toString() if it is of an other type
     *
     * @param logEntry log entry string builder
     * @param state    current state object
     */
    private static void appendIdReferenceOrToString( StringBuilder logEntry,
            Object state ) {
        if ( state instanceof ManagedObjectRevision ) {
            logEntry.append( AuditStrings.BRACKETS_MANAGEDOBJECTREVISION_ID )
                    .append( ( ( ManagedObjectRevision ) state ).getManagedObjectRevisionId() )
                    .append( AuditStrings.COMMA )
                    .append( AuditStrings.NAME )
                    .append( ( ( ManagedObjectRevision ) state ).getName() )
                    .append( AuditStrings.CLOSE_BRACKETS );
        } else if ( state instanceof Device ) {
            logEntry.append( AuditStrings.BRACKETS_DEVICE_ID )
                    .append( ( ( Device ) state ).getDeviceId() )
                    .append( AuditStrings.COMMA )
                    .append( AuditStrings.NAME )
                    .append( ( ( Device ) state ).getName() )
                    .append( AuditStrings.CLOSE_BRACKETS );
        } else if ( state instanceof ManagedObject ) {
            logEntry.append( AuditStrings.BRACKETS_MANAGEDOBJECT_ID )
                    .append( ( ( ManagedObject ) state ).getManagedObjectId() )
                    .append( AuditStrings.COMMA )
                    .append( AuditStrings.NAME )
                    .append( ( ( ManagedObject ) state ).getName() )
                    .append( AuditStrings.CLOSE_BRACKETS );
        } else if ( state instanceof DeviceGroup ) {
            logEntry.append( AuditStrings.BRACKETS_DEVICEGROUP_ID )
                    .append( ( ( DeviceGroup ) state ).getDeviceGroupId() )
                    .append( AuditStrings.COMMA )
                    .append( AuditStrings.NAME )
                    .append( ( ( DeviceGroup ) state ).getName() )
                    .append( AuditStrings.CLOSE_BRACKETS );
        } else if ( state instanceof User ) {
            logEntry.append( AuditStrings.BRACKETS_USER_NAME )
                    .append( ( ( User ) state ).getDisplayName() )
                    .append( AuditStrings.CLOSE_BRACKETS );
        } else if ( state instanceof Os ) {
            logEntry.append( AuditStrings.BRACKETS_OS_PLATFORM )
                    .append( ( ( Os ) state ).getPlatform() )
                    .append( AuditStrings.CLOSE_BRACKETS );
        } else if ( state instanceof ComplianceCriteriaSet ) {
            logEntry.append( AuditStrings.BRACKETS_COMPLIANCECRITERIASET_ID )
                    .append( ( ( ComplianceCriteriaSet ) state ).getComplianceCriteriaSetId() )
                    .append( AuditStrings.COMMA )
                    .append( AuditStrings.NAME )
                    .append( ( ( ComplianceCriteriaSet ) state ).getName() )
                    .append( AuditStrings.CLOSE_BRACKETS );
        } else if ( state instanceof InternalUserGroup ) {
            logEntry.append( AuditStrings.BRACKETS_INTERNALUSERGROUP_ID )
                    .append( ( ( InternalUserGroup ) state ).getInternalUserGroupId() )
                    .append( AuditStrings.COMMA )
                    .append( AuditStrings.NAME )
                    .append( ( ( InternalUserGroup ) state ).getName() )
                    .append( AuditStrings.CLOSE_BRACKETS );
        } else if ( state instanceof MdmRole ) {
            logEntry.append( AuditStrings.BRACKETS_MDMROLE_NAME )
                    .append( ( ( MdmRole ) state ).getName() )
                    .append( AuditStrings.CLOSE_BRACKETS );
        } else if ( state instanceof Customer ) {
            logEntry.append( AuditStrings.BRACKETS_CUSTOMER_ID )
                    .append( ( ( Customer ) state ).getCustomerId() )
                    .append( AuditStrings.COMMA )
                    .append( AuditStrings.NAME )
                    .append( ( ( Customer ) state ).getName() )
                    .append( AuditStrings.CLOSE_BRACKETS );
        } else {
            logEntry.append( state );
        }
    }

    /**
     * Creates the entry for update action
     *
     * @param validMember
     * @param mdmFileMember
     * @param config
     * @param entity
     * @param previousState
     * @param currentState
     * @param propertyNames
     * @param logEntry
     * @param logger
     */
    public static void updateEntryCreator( Set<String> validMember, Set<String> mdmFileMember,
            MdmSystemConfiguration config, Object entity, Object[] previousState,
            Object[] currentState, String[] propertyNames, StringBuilder logEntry,
            Logger logger ) {
        for ( int i = 0; i < currentState.length; i++ ) {
            // skip irrelevant fields like id
            if ( !validMember.contains( propertyNames[i] ) ) {
                continue;
            }
            // null-warnings are ignored, because of lines after if check for null
            if ( currentState[i] == null && previousState[i] != null ) {
                // previous value
                logEntry.append( AuditStrings.TAB )
                        .append( propertyNames[i] )
                        .append( AuditStrings.CHANGED_FROM_QUOTE );
                appendIdReferenceOrToString( logEntry, previousState[i] );
                logEntry.append( AuditStrings.QUOTE_TO_NULL );

            }
            // initial value
            else if ( previousState[i] == null && currentState[i] != null ) {
                logEntry.append( AuditStrings.TAB )
                        .append( propertyNames[i] )
                        .append( AuditStrings.CHANGED_FORM_NULL_TO_QUOTE );

                appendIdReferenceOrToString( logEntry, currentState[i] );
                logEntry.append( AuditStrings.QUOTE );

            }
            // decrypt mdm file (makes only sense on crypted mdm file entity  )
            else if ( currentState[i] != null && currentState[i] instanceof MdmFile &&
                    !( ( MdmFile ) currentState[i] ).getChecksum().equals(
                            ( ( MdmFile ) previousState[i] ).getChecksum() ) ) {
                decryptAndLogMdmFile( logEntry, entity, mdmFileMember, config, logger );
            }
            // changed old and new value
            else if ( previousState[i] != null && currentState[i] != null ) {
                // currentState[i] can not be null because of branching condition
                // if value of current field is changed or might be changed
                if ( !currentState[i].equals( previousState[i] ) &&
                        ( !( currentState[i] instanceof DeviceGroup ) ||
                        !( ( DeviceGroup ) currentState[i] ).getDeviceGroupId().equals(
                                ( ( DeviceGroup ) previousState[i] ).getDeviceGroupId() ) ) &&
                        ( !( currentState[i] instanceof User ) ||
                        !( ( User ) currentState[i] ).getUserId().equals(
                                ( ( User ) previousState[i] ).getUserId() ) ) &&
                        ( !( currentState[i] instanceof ComplianceCriteriaSet ) ||
                        !( ( ComplianceCriteriaSet ) currentState[i] ).getComplianceCriteriaSetId()
                        .equals( ( ( ComplianceCriteriaSet ) previousState[i] ).getComplianceCriteriaSetId() ) ) &&
                        ( !( currentState[i] instanceof MdmRole ) ||
                        !( ( MdmRole ) currentState[i] ).getName().equals(
                                ( ( MdmRole ) previousState[i] ).getName() ) ) ) {
                    logEntry.append( AuditStrings.TAB )
                            .append( propertyNames[i] )
                            .append( AuditStrings.CHANGED_FROM_QUOTE );
                    appendIdReferenceOrToString( logEntry, previousState[i] );
                    logEntry.append( AuditStrings.QUOTE_TO_QUOTE );
                    appendIdReferenceOrToString( logEntry, currentState[i] );
                    logEntry.append( AuditStrings.QUOTE );
                }
                // unchanged list value: log its current items
                else if ( currentState[i] instanceof List ) {
                    logEntry.append( AuditStrings.TAB )
                            .append( propertyNames[i] )
                            .append( AuditStrings.EQUALS_QUOTE );
                    appendListItems( logEntry, ( List<Object> ) currentState[i] );
                    logEntry.append( AuditStrings.QUOTE );
                }
            }
        }
    }

    /**
     * Appends information of an MDM file
     *
     * @param logEntry      entry log
     * @param entity        MDM file entity
     * @param mdmFileMember fields of MDM file to be added
     * @param config        MDM system configuration
     * @param logger        logger
     */
    public static void decryptAndLogMdmFile( StringBuilder logEntry, Object entity,
            Set<String> mdmFileMember, MdmSystemConfiguration config, Logger logger ) {
        MdmFile mdmFile;
        Long customerId;
        if ( entity instanceof AndroidProfile ) {
            mdmFile = ( ( AndroidProfile ) entity ).getMdmFile();
            customerId = ( ( AndroidProfile ) entity ).getCustomer().getCustomerId();
        } else if ( entity instanceof IosProfile ) {
            mdmFile = ( ( IosProfile ) entity ).getMdmFile();
            customerId = ( ( IosProfile ) entity ).getCustomer().getCustomerId();
        } else if ( entity instanceof WindowsPhoneProfile ) {
            mdmFile = ( ( WindowsPhoneProfile ) entity ).getMdmFile();
            customerId = ( ( WindowsPhoneProfile ) entity ).getCustomer().getCustomerId();
        } else if ( entity instanceof WindowsDesktopProfile ) {
            mdmFile = ( ( WindowsDesktopProfile ) entity ).getMdmFile();
            customerId = ( ( WindowsDesktopProfile ) entity ).getCustomer().getCustomerId();
        } else {
            return;
        }
        // Adds attributes of mdm file
        logEntry.append( AuditStrings.TAB ).append( AuditStrings.BRACKETS_MDMFILE_ID )
                .append( mdmFile.getMdmFileId() ).append( AuditStrings.CLOSE_BRACKETS_COLON );
        StringBuilder tempBuilder;
        // reflect class for getting field names and values
        Field[] fieldReflection = MdmFile.class.getDeclaredFields();
        for ( Field field : fieldReflection ) {
            // skip id field and other irrelevant fields like Enum serialVersionUID
            if ( !mdmFileMember.contains( field.getName() ) ) {
                continue;
            }
            try {
                tempBuilder = new StringBuilder();
                tempBuilder.append( AuditStrings.TAB )
                        .append( field.getName() )
                        .append( AuditStrings.EQUALS_QUOTE )
                        .append( MdmFile.class
                                .getMethod( AuditStrings.GET + WordUtils.capitalize(
                                        field.getName() ) )
                                .invoke( mdmFile ) )
                        .append( AuditStrings.QUOTE );
                // append field to audit log entry
                logEntry.append( tempBuilder.toString() );
            } catch ( Exception ex ) {
                logger.error( AuditStrings.REFLECT_ERROR, ex );
            }
        }
        // add file content
        logEntry.append( AuditStrings.TAB ).append( AuditStrings.MDMFILECONTENT );
        MdmFileInputStream in = null;
        byte[] decryptionKey = new byte[0];
        try {
            decryptionKey = config.generateCustomerSpecificKey( customerId );
            in = new MdmFileInputStream( mdmFile, decryptionKey, config.getAesInitVector() );
            byte[] data = IOUtils.toByteArray( in );
            logEntry.append( new String( data, ENCODING ) );
        } catch ( Exception ex ) {
            logger.error( AuditStrings.FILE_LOAD_ERROR, ex );
        } finally {
            Arrays.fill( decryptionKey, ( byte ) 0 );
            if ( in != null ) {
                try {
                    in.close();
                } catch ( Exception ex2 ) {
                    logger.warn( AuditStrings.STREAM_CLOSE_ERROR, ex2 );
                }
            }
        }
        logEntry.append( AuditStrings.QUOTE );
    }

    /***
     * To reflect customer name on the entity passed as the entity parameter.
     * Audit logs are created for the entities in different customers.
     * The null value will be returned if owner of the device or managed object is deleted or other arise.
     * @param entity Instance of entities on which audit logs are created.
     * @return Customer name the entity belongs to. If any problem occurred while reading out name, null is returned.
     */
    protected static String getCustomerName( Object entity ) {
        String customerName = null;

        try {
            Object customer = entity.getClass().getMethod(
                    AuditStrings.GET + WordUtils.capitalize( AuditStrings.CUSTOMER_FIELD ) )
                    .invoke( entity );

            if ( customer instanceof Customer ) {
                Object customerNameObj = customer.getClass().getMethod(
                        AuditStrings.GET + WordUtils.capitalize( AuditStrings.CUSTOMER_NAME_FIELD ) )
                        .invoke( customer );
                if ( customerNameObj instanceof String ) {
                    customerName = String.valueOf( customerNameObj );
                } else {
                    Logger.getLogger( AuditStrings.class ).error( AuditStrings.REFLECT_ERROR_CUSTOMER_NAME );
                }

            } else {
                Logger.getLogger( AuditStrings.class ).error( AuditStrings.REFLECT_ERROR_CUSTOMER_NAME );
            }

        } catch ( Exception ex ) {
            Logger.getLogger( AuditStrings.class ).error( AuditStrings.REFLECT_ERROR_CUSTOMER_NAME,
                    ex );
        }

        return customerName;
    }
}
