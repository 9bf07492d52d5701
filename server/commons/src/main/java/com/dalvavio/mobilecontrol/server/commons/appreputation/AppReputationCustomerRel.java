/*
 * Maps table appreputationcustomerrel, whose rows hold only the embedded composite key, so the
 * presence of a row is the whole record.
 */
package com.dalvavio.mobilecontrol.server.commons.appreputation;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "appreputationcustomerrel")
public class AppReputationCustomerRel extends Base {

    private static final long serialVersionUID = 6888576982379208453L;

    /**
     * No other column is mapped; the key is the entire content of the row.
     */
    @EmbeddedId
    private AppReputationCustomerRelPK id;

    public AppReputationCustomerRelPK getId() {
        return id;
    }

    public void setId(AppReputationCustomerRelPK id) {
        this.id = id;
    }
}
