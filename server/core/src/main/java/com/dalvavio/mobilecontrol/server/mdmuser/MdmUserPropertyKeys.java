package com.dalvavio.mobilecontrol.server.mdmuser;

/**
 * This class contains keys for MdmUserProperties.
 */
public class MdmUserPropertyKeys {

    /**
     * the number of table items the graphical user interface shows per page
     */
    public static final String GUI_TABLE_ITEMS_PER_PAGE = "gui_table_items_per_page";

    /**
     * whether the graphical user interface refreshes automatically in the task view
     * (VALUE_YES or VALUE_NO)
     */
    public static final String GUI_REFRESH_IN_TASK_VIEW = "gui_refresh_in_task_view";

    /**
     * the graphical user interface dashboard layout
     */
    public static final String GUI_DASHBOARD_LAYOUT = "gui_dashboard_layout";

    /**
     * VALUE_YES if winphone platform selected
     */
    public static final String GUI_PLATFORM_ENABLED_WINPHONE = "gui_platform_enabled_winphone";

    /**
     * VALUE_YES if ios platform selected
     */
    public static final String GUI_PLATFORM_ENABLED_IOS = "gui_platform_enabled_ios";

    /**
     * VALUE_YES if android platform selected
     */
    public static final String GUI_PLATFORM_ENABLED_ANDROID = "gui_platform_enabled_android";

    /**
     * VALUE_YES if other platform selected
     */
    public static final String GUI_PLATFORM_ENABLED_OTHER = "gui_platform_enabled_other";

    /**
     * VALUE_YES if extended device details selected
     */
    public static final String GUI_ENABLED_EXTENDED_DEVICE_DETAILS = "gui_enabled_extended_device_details";

    /**
     * The locale of a user in the frontend.
     */
    public static final String GUI_LOCALE = "gui_locale";

    /**
     * The timezone of the user in the frontend.
     */
    public static final String GUI_TIMEZONE = "gui_timezone";

    /**
     * This flag is set to VALUE_YES if the password has to be changed.
     */
    public static final String PWD_NEEDS_CHANGE = "pwd_needs_change";

    /**
     * Saves the date of the last password change.
     */
    public static final String PWD_LAST_CHANGE = "pwd_last_change";

    /**
     * Contains the previous passwords of the user in comma separated form.
     * The newest password is at the first position and the oldest password at the last position.
     */
    public static final String PWD_PREVIOUS_PASSWORDS = "pwd_previous_passwords";

    /**
     * Contains the number of consecutive failed login attempts
     */
    public static final String PWD_FAILED_LOGIN_COUNT = "pwd_failed_login_count";

    /**
     * Contains the current token to create a new password
     */
    public static final String PWD_RESET_TOKEN = "pwd_reset_token";

    /**
     * the table columns hidden in the graphical user interface
     */
    public static final String GUI_HIDDEN_TABLE_COLUMNS = "gui_hidden_table_columns";
    /**
     * Valid "yes" value of a flag
     */
    public static final String VALUE_YES = "1";

    /**
     * Valid "no" value of a flag
     */
    public static final String VALUE_NO = "0";
}
