/*
 * JPA static metamodel for file segments; the provider fills these static attributes so criteria
 * queries can name the key, byte payload, size and owning file without strings.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmfile;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FileSegment.class)
public class FileSegment_ {

  public static volatile SingularAttribute<FileSegment, FileSegmentPK> id;
  public static volatile SingularAttribute<FileSegment, byte[]>        segment;
  public static volatile SingularAttribute<FileSegment, Long>          segmentSize;
  public static volatile SingularAttribute<FileSegment, MdmFile>       mdmFile;

}
