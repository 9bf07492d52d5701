/*
 * Maps one audit log entry to the auditlog table and defines two queries: one reads the entries in
 * a time window and one purges old entries. Fields are filled through the constructor or the
 * setters. The database generates entryId on insert, but the constructor leaves insertDate unset,
 * and it must be assigned before persisting because its column is non-null.
 * generateChecksumConcerningString renders every field except entryId and checksum in a fixed
 * order, and both toString and toStringNoChecksum wrap that text. The error list is transient, so
 * it is neither stored nor part of either string.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@Table(name = "auditlog")
@NamedQueries({
  // param1 and param2 bound actionDate inclusively at both ends. Results are sorted by insertDate
  // and then counter, so they appear in the order entries were written, not the order the actions
  // happened; counter breaks ties between entries with equal insertDate.
  @NamedQuery(name = AuditLog.NQ_SELECT_BY_INTERVAL, 
      query = "select this from AuditLog this where this.actionDate >= :param1  and this.actionDate <= :param2 order by this.insertDate asc, this.counter asc"),
  @NamedQuery(name = AuditLog.NQ_DELETE_OLDER_THAN, 
      query = "delete from AuditLog this where this.actionDate < :param1")
})
public class AuditLog implements Serializable{
  
  private static final long serialVersionUID = -8566027970372717030L;
  public static final String NQ_SELECT_BY_INTERVAL = "AuditLog.selectByInterval";
  // The delete query compares strictly, so an entry whose actionDate equals param1 is kept. As a
  // bulk JPQL delete it runs directly in the database and does not update entities already loaded
  // in a persistence context.
  public static final String NQ_DELETE_OLDER_THAN = "AuditLog.deleteOlderThan";
  
  // Null until the entity is persisted, because the IDENTITY strategy lets the database assign it
  // on insert.
  @Id 
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "entryid")
  private Long entryId;
  
  @Column(name = "insertdate", nullable = false)
  @NotNull
  private Long insertDate;
  
  @Column(name = "actiondate", nullable = false)
  @NotNull
  private Long actionDate;
  
  @Column(name = "actionname", nullable = false)
  @NotNull
  @Size(max = 100)
  private String actionName;
  
  @Column(name = "username", nullable = false)
  @NotNull
  @Size(max = 100)
  private String userName;
  
  @Column(name = "customer", nullable = false)
  @NotNull
  @Size(max = 100)
  private String customer;
  
  @Column(name = "nodename", nullable = false)
  @NotNull
  @Size(max = 255)
  private String nodeName;
  
  @Column(name = "counter", nullable = false)
  @NotNull
  private Long counter;
  
  @Column(name = "logdata", nullable = false)
  @NotNull
  private String logData;
  
  @Column(name = "checksum", nullable = false)
  @NotNull
  @Size(max = 255)
  private String checksum;
  

  // Transient, so it is not mapped to a column and is lost when the entity is reloaded; it starts
  // as null rather than as an empty list.
  @Transient
  private List<String> error = null;
  
  
  public AuditLog(){
    
  }
  
  // Arguments are stored exactly as given. The @Size limits (100 for actionName, userName and
  // customer, 255 for nodeName and checksum) are checked only when bean validation runs, not here.
  public AuditLog(   Long actionDate,
                     String actionName,
                     String userName,
                     String customer,
                     String nodeName,
                     Long counter,
                     String logData,
                     String checksum 
                     ){
    this.actionDate = actionDate;
    this.actionName = actionName;
    this.userName = userName;
    this.customer = customer;
    this.nodeName = nodeName;
    this.counter = counter;
    this.logData = logData;
    this.checksum = checksum;

  }
  
  
  /**
   * @return the entryId
   */
  public Long getEntryId() {
    return entryId;
  }

  /**
   * @param entryId the entryId to set
   */
  public void setEntryId(Long entryId) {
    this.entryId = entryId;
  }

  /**
   * @return the insertDate
   */
  public Long getInsertDate() {
    return insertDate;
  }

  /**
   * @param insertDate the insertDate to set
   */
  public void setInsertDate(Long insertDate) {
    this.insertDate = insertDate;
  }

  /**
   * @return the actionDate
   */
  public Long getActionDate() {
    return actionDate;
  }

  /**
   * @param actionDate the actionDate to set
   */
  public void setActionDate(Long actionDate) {
    this.actionDate = actionDate;
  }

  /**
   * @return the actionName
   */
  public String getActionName() {
    return actionName;
  }

  /**
   * @param actionName the actionName to set
   */
  public void setActionName(String actionName) {
    this.actionName = actionName;
  }

  /**
   * @return the userName
   */
  public String getUserName() {
    return userName;
  }

  /**
   * @param userName the userName to set
   */
  public void setUserName(String userName) {
    this.userName = userName;
  }

  /**
   * @return the customer
   */
  public String getCustomer() {
    return customer;
  }

  /**
   * @param customer the customer to set
   */
  public void setCustomer(String customer) {
    this.customer = customer;
  }

  /**
   * @return the nodeName
   */
  public String getNodeName() {
    return nodeName;
  }

  /**
   * @param nodeName the nodeName to set
   */
  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  /**
   * @return the counter
   */
  public Long getCounter() {
    return counter;
  }

  /**
   * @param counter the counter to set
   */
  public void setCounter(Long counter) {
    this.counter = counter;
  }

  /**
   * @return the logData
   */
  public String getLogData() {
    return logData;
  }

  /**
   * @param logData the logData to set
   */
  public void setLogData(String logData) {
    this.logData = logData;
  }

  public String getChecksum() {
    return checksum;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  // Prints entryId first when present, then the fields shared with toStringNoChecksum, then the
  // checksum with no trailing separator. For example, entryId 7 with only counter 2 and checksum
  // "ab" set gives "AuditLog [entryId=7, counter=2, checksum=ab]".
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("AuditLog [");
    if (entryId != null) {
      builder.append("entryId=");
      builder.append(entryId);
      builder.append(", ");
    }
    generateChecksumConcerningString(builder);
    if (checksum != null) {
      builder.append("checksum=");
      builder.append(checksum);
    }
    builder.append("]");
    return builder.toString();
  }
  
  // Leaves out entryId and checksum, so the text depends only on the logged data. The last field
  // keeps its trailing ", " before the bracket, for example "AuditLog [actionDate=5, counter=2,
  // ]".
  public String toStringNoChecksum() {
    StringBuilder builder = new StringBuilder();
    builder.append("AuditLog [");
    generateChecksumConcerningString(builder);
    builder.append("]");
    return builder.toString();
  }

  // Appends each non-null field as "name=value, " in this fixed order: insertDate, actionDate,
  // actionName, userName, customer, nodeName, counter, logData. Null fields are skipped entirely,
  // so a null field looks the same as one never set. Reordering these blocks changes the text of
  // both string methods. The builder is appended to and never cleared, so the caller supplies any
  // prefix.
  public void generateChecksumConcerningString(StringBuilder builder) {
    if (insertDate != null) {
      builder.append("insertDate=").append(insertDate).append(", ");
    }
    if (actionDate != null) {
      builder.append("actionDate=").append(actionDate).append(", ");
    }
    if (actionName != null) {
      builder.append("actionName=").append(actionName).append(", ");
    }
    if (userName != null) {
      builder.append("userName=").append(userName).append(", ");
    }
    if (customer != null) {
      builder.append("customer=").append(customer).append(", ");
    }
    if (nodeName != null) {
      builder.append("nodeName=").append(nodeName).append(", ");
    }
    if (counter != null) {
      builder.append("counter=").append(counter).append(", ");
    }
    if (logData != null) {
      builder.append("logData=").append(logData).append(", ");
    }
  }
  /**
   * @return the error
   */
  public List<String> getError() {
    return error;
  }

  /**
   * @param error the error to set
   */
  public void setError(List<String> error) {
    this.error = error;
  }
  
  
}
