/*
 * Maps every RevisionAction attribute to a String column without an annotation on each field
 * (autoApply). It only supplies the shared base converter with the enum's values, its class, and
 * unknown for getUnknown.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.revision;

import com.dalvavio.mobilecontrol.server.commons.AbstractAttributeConverter;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter(autoApply = true)
public class RevisionActionConverter extends AbstractAttributeConverter<RevisionAction> implements AttributeConverter<RevisionAction, String> {

   @Override
   public RevisionAction[] getValues() {
      return RevisionAction.values();
   }

   @Override
   public RevisionAction getUnknown() {
      return RevisionAction.unknown;
   }

   @Override
   public Class<RevisionAction> getEnumClass() {
      return RevisionAction.class;
   }
   
   
}
