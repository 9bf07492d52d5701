/*
 * Sorts import entries by error code in ascending order, so failed entries (negative codes, most
 * negative first) come before successful ones (OK is zero); equal codes compare as zero.
 */
package com.dalvavio.mobilecontrol.server.tools.internaluserimport;

import java.io.Serializable;
import java.util.Comparator;

public class InternalUserImportEntryComparator implements Comparator<InternalUserImportEntry>, Serializable
{

   private static final long serialVersionUID = -8295114857181447988L;

   @Override
   public int compare(InternalUserImportEntry o1, InternalUserImportEntry o2)
   {
      if (o1.getErrorCode() > o2.getErrorCode())
         return 1;
      if (o1.getErrorCode() < o2.getErrorCode())
         return -1;
      return 0;
   }
}
