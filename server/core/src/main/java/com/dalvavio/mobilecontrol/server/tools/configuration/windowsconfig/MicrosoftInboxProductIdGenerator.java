package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import java.lang.reflect.Field;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * Product ids are found by reflection on the "productIdFor" name prefix, so a field added with
 * that prefix is emitted and a renamed one without it silently drops out.
 */
public class MicrosoftInboxProductIdGenerator {
    private static final Logger logger = Logger.getLogger(MicrosoftInboxProductIdGenerator.class);

//ProductIds for default Windows Apps, read by reflection through the "productIdFor" name prefix

    private String productIdForadvancedinfo = "b6e3e590-9fa5-40c0-86ac-ef475de98e88";
    private String productIdForageoutworker = "09296e27-c9f3-4ab9-aa76-ecc4497d94bb";
    private String productIdForalarmsandclock = "44f7d2b4-553d-4bec-a8b7-634ce897ed5f";
    private String productIdForappdownloads = "20bf77a0-19c7-4daa-8db5-bc3dfdfa44ac";
    private String productIdForassignedaccesslockapp = "b84f4722-313e-4f85-8f41-cf5417c9c5cb";
    private String productIdForbinglockimages = "5f28c179-2780-41df-b966-27807b8de02c";
    private String productIdForblockandfilter = "59553c14-5701-49a2-9909-264d034deb3d";
    private String productIdForcalculator = "b58171c6-c70c-4266-a2e8-8f9c994f4456";
    private String productIdForcamera = "f0d8fefd-31cd-43a1-a45a-d0276db069f1";
    private String productIdForcertInstaller = "4c4ad968-7100-49de-8cd1-402e198d869e";
    private String productIdForconnect = "af7d2801-56c0-4eb1-824b-dd91cdf7ece5";
    private String productIdForcontactSupport = "0db5fcff-4544-458a-b320-e352dfd9ca2b";
    private String productIdForcortana = "fd68dcf4-166f-4c55-a4ca-348020f71b94";
    private String productIdForemailandaccounts = "39cf127b-8c67-c149-539a-c02271d07060";
    private String productIdForenterpriseinstallapp = "da52fa01-ac0f-479d-957f-bfe4595941cb";
    private String productIdForfieldMedic = "73c58570-d5a7-46f8-b1b2-2a90024fc29c";
    private String productIdForfileExplorer = "c5e2524a-ea46-4f67-841f-6a9465d9d515";
    private String productIdForgetStarted = "b3726308-3d74-4a14-a84c-867c8c735c3c";
    private String productIdForglance = "106e0a97-8b19-42cf-8879-a8ed2598fcbb";
    private String productIdForhandsFreeActivation1 = "df6c9621-e873-4e86-bb56-93e9f21b1d6f";
    private String productIdForhandsFreeActivation2 = "72803bd5-4f36-41a4-a349-e83e027c4722";
    private String productIdForhAPupdatebackgroundworker = "73c73cdd-4dea-462c-bd83-fa983056a4ef";
    private String productIdFormicrosoftaccount = "3a4fae89-7b7e-44b4-867b-f7e2772b8253";
    private String productIdFormicrosoftEdge = "395589fb-5884-4709-b9df-f7d558663ffd";
    private String productIdFormicrosoftFrameworks = "00000000-0000-0000-0000-000000000000";
    private String productIdFormiracastView = "906beeda-b7e6-4ddc-ba8d-ad5031223ef9";
    private String productIdFormusicdownloads = "3da8a0c1-f7e5-47c0-a680-be8fd013f747";
    private String productIdFornavigationbar = "2cd23676-8f68-4d07-8dd2-e693d4b01279";
    private String productIdForoutlookCalendarandMail = "a558feba-85d7-4665-b5d8-a2ff9c19799b";
    private String productIdForpeople = "60be1fb8-3291-4b21-bd39-2221ab166481";
    private String productIdForphone = "5b04b775-356b-4aa0-aaf8-6491ffea5611";
    private String productIdForphonedialer = "f41b5d0e-ee94-4f47-9cfe-3d3934c5a2c7";
    private String productIdForphoneresetdialog = "2864278d-09b5-46f7-b502-1c24139ecbdd";
    private String productIdForphotos = "fca55e1b-b9a4-4289-882f-084ef4145005";
    private String productIdForprintDialog = "0d32eeb1-32f0-40da-8558-cea6fcbec4a4";
    private String productIdForpurchasedialog = "c60e79ca-063b-4e5d-9177-1309357b2c3f";
    private String productIdForringtoneAppWindowsPhone = "3e962450-486b-406b-abb5-d38b4ee7e6fe";
    private String productIdForsaveringtone = "d8cf8ec7-ec6d-4892-aab9-1e3a4b5fa24b";
    private String productIdForsettings = "2a4e62d8-8809-4787-89f8-69d0f01654fb";
    private String productIdForsetupwizard = "07d87655-e4f0-474b-895a-773790ad4a32";
    private String productIdForsharing = "b0894dfd-4671-4bb9-bc17-a8b39947ffb6";
    private String productIdForskype = "c3f8e570-68b3-4d6a-bdbb-c0a3f4360a51";
    private String productIdForsSMHost = "e232aa77-2b6d-442c-b0c3-f3bb9788af2a";
    private String productIdForstart = "5b04b775-356b-4aa0-aaf8-6491ffea5602";
    private String productIdForstorage = "5b04b775-356b-4aa0-aaf8-6491ffea564d";
    private String productIdForstore = "7d47d89a-7900-47c5-93f2-46eb6d94c159";
    private String productIdForvoicerecorder = "7311b9c5-a4e9-4c74-bc3c-55b06ba95ad0";
    private String productIdForwallet = "587a4577-7868-4745-a29e-f996203f1462";
    private String productIdForweather = "63c2a117-8604-44e7-8cef-df10be3a57c8";
    private String productIdForwindowsdefaultlockscreen = "cdd63e31-9307-4ccb-ab62-1ffa5721b503";
    private String productIdForwindows = "7604089d-d13f-4a2d-9998-33fc02b63ce3";
    private String productIdForworkorschoolaccount = "e5f8b2c4-75ae-45ee-9be8-212e34f77747";
    private String productIdForxboxidentityprovider = "ba88225b-059a-45a2-a8eb-d3580283e49d";

    /**
     * Appends one element per listed id the caller has not already covered. For example,
     * advancedinfo yields <App ProductId="{b6e3e590-9fa5-40c0-86ac-ef475de98e88}"/>. Java does not
     * fix the order of getDeclaredFields, so the element order may vary.
     */
    public static void generateAppListXmlForMicrosoftInboxApps(
            StringBuilder sb, Map<String, Boolean> mapGuids) {
        MicrosoftInboxProductIdGenerator tmp;
        Field objects[];

        try {
            // The ids are instance fields, so Field.get needs an object to read them from. The
            // fields are private, but reading them from inside this class passes the access check.
            tmp = new MicrosoftInboxProductIdGenerator();
            objects = MicrosoftInboxProductIdGenerator.class.getDeclaredFields();
            for (Field field : objects) {
                // The prefix also keeps the static logger field out of the loop.
                if (field.getName().startsWith("productIdFor")) {
                    // The lookup key is lowercased, so the map only matches if its keys are
                    // lowercase too. The map is never added to here, which means it filters only
                    // ids the caller supplied.
                    if (!mapGuids.containsKey(((String) field.get(tmp)).toLowerCase())) {
                        sb.append("<App ProductId=\"{");
                        sb.append(((String) field.get(tmp)).toLowerCase()).append("}\"/>");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null argument, stops the loop and is only logged. Elements
            // already appended stay in sb.
            logger.error("could not generate xml for microsoft product ids ", e);
        }
    }

}
