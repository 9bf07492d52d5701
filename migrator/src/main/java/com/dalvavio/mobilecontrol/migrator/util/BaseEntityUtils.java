package com.dalvavio.mobilecontrol.migrator.util;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.util.Date;

/**
 * Util class to fill the basic entity properties.
 *
 */
public class BaseEntityUtils {

    /**
     * Fills the basic properties for every entity
     *
     * @param smc5Entity The entity whose properties will be set
     * @param insertDate The entity's insert date
     * @param updateDate The entity's update date
     * @param insertedBy The user who created the entity
     * @param updatedBy The user who updated the entity for the last time
     * @param tan The entity's tan
     */
    public static <T extends Base>void fillBaseData(T smc5Entity,
                                                    Date insertDate, Date updateDate,
                                                    String insertedBy, String updatedBy,
                                                    Long tan){
        // Values are copied as given, with no null handling or defaults. Use the three-argument
        // overload for system-created entities.
        smc5Entity.setInsertDate(insertDate);
        smc5Entity.setUpdateDate(updateDate);
        smc5Entity.setTan(tan);
        smc5Entity.setInsertedBy(insertedBy);
        smc5Entity.setUpdatedBy(updatedBy);
    }

    /**
     * Fills the basic properties for every entity
     *
     * @param smc5Entity The entity whose properties will be set
     * @param insertDate The entity's insert date
     * @param updateDate The entity's update date
     */
    public static <T extends Base>void fillBaseData(T smc5Entity, Date insertDate, Date updateDate){

        // insert date should be set always
        if(insertDate == null && updateDate == null){
            // Both dates get the same instance, so insert and update date are equal rather than a
            // few milliseconds apart.
            insertDate = updateDate = new Date();
            smc5Entity.setInsertDate(insertDate);
            smc5Entity.setUpdateDate(updateDate);
        } else if(insertDate == null && updateDate != null){
            // The insert date falls back to the update date, so it is never null. In the last
            // branch a null update date is stored as null.
            smc5Entity.setInsertDate(updateDate);
            smc5Entity.setUpdateDate(updateDate);
        } else{
            smc5Entity.setInsertDate(insertDate);
            smc5Entity.setUpdateDate(updateDate);
        }
        // Tan and both modifiers always take system values, whatever the source entity held.
        smc5Entity.setTan(0L);
        smc5Entity.setInsertedBy(Constants.MODIFIER_SYSTEM);
        smc5Entity.setUpdatedBy(Constants.MODIFIER_SYSTEM);
    }
}
