/*
 * JPA entity for one row of table mdm_system, pairing a unique, non-null key with a large text
 * value; MdmSystemConfiguration reads and writes settings through it. The named query selects rows
 * by key and binds the key as parameter param1, so every caller must set that parameter name. The
 * database fills in the id on insert.
 */
package com.dalvavio.mobilecontrol.server.configuration;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * One system setting: a key and its value (see {@link MdmSystemConfiguration}).
 */
@Entity
@Table(name = "mdm_system")
@NamedQueries({
    @NamedQuery(name = MdmSystem.NQ_GET_BY_NAME, query = "select this from MdmSystem this where this.paramKey=:param1")
})
public class MdmSystem extends Base {

    private static final long serialVersionUID = -4092851315573318390L;

    public static final String NQ_GET_BY_NAME = "MdmSystem.getByName";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "paramid")
    private Long paramId;

    @Column(name = "paramkey", nullable = false, unique = true)
    private String paramKey;

    // Mapped as a large object so that long values fit, such as a whole Base64 key store.
    @Lob
    @Column(name = "value")
    private String value;

    public Long getParamId() {
        return paramId;
    }

    public void setParamId(Long paramId) {
        this.paramId = paramId;
    }

    public String getParamKey() {
        return paramKey;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Only the key is shown, so logging an entity leaves its value out.
        return "MdmSystem [paramKey=" + paramKey + "]";
    }
}
