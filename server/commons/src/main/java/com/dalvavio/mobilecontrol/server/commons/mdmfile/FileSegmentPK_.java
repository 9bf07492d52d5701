/*
 * JPA static metamodel for a file segment's composite key, giving criteria queries typed handles
 * to the file id and segment index.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmfile;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FileSegmentPK.class)
public class FileSegmentPK_ {

  public static volatile SingularAttribute<FileSegmentPK, Long>    mdmFileId;
  public static volatile SingularAttribute<FileSegmentPK, Integer> segmentIndex;
}
