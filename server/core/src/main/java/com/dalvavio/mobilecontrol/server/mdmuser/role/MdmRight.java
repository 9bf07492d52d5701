package com.dalvavio.mobilecontrol.server.mdmuser.role;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A right of the admin UI. Its name is the principal the login module grants to the roles that hold it.
 */
@Entity
@Table(name = "mdmright")
public class MdmRight extends Base {

    private static final long serialVersionUID = 1874216400917250593L;

    @Id
    @Column(name = "rightid")
    private Long rightId;

    @Column(name = "name", nullable = false, unique = true)
    private String name;

    public Long getRightId() {
        return rightId;
    }

    public void setRightId(Long rightId) {
        this.rightId = rightId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "MdmRight [rightId=" + rightId + ", name=" + name + "]";
    }
}
