/*
 * Static JPA metamodel for CentralExport, adding the id, progress state and customer attributes to
 * those inherited from AbstractCentralImportExport_, for type-checked criteria queries.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The persistence provider assigns these static fields when it initializes, so they stay null
 * until then; the code never writes them, hence the suppressed FindBugs warnings.
 */
@StaticMetamodel(CentralExport.class)
@SuppressFBWarnings({"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD",
    "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
public class CentralExport_ extends AbstractCentralImportExport_ {

  public static volatile SingularAttribute<CentralExport, Long> centralExportEntryId;
  public static volatile SingularAttribute<CentralExport, CentralExportProgressState> progressState;
  public static volatile SingularAttribute<CentralExport, Customer> customer;

}
