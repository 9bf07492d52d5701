package com.dalvavio.mobilecontrol.server.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * This class is used for type-safe criteria queries with JPAs ORM technology.
 * 
 * @see Base
 */
@StaticMetamodel(Base.class)
public class Base_ {

	/**
	 * Static metamodel fields filled in by the JPA provider when the persistence unit starts; they
	 * are null before that.
	 */
	public static volatile SingularAttribute<Base, Long> tan;
	public static volatile SingularAttribute<Base, Date> updateDate;
	public static volatile SingularAttribute<Base, Date> insertDate;
	public static volatile SingularAttribute<Base, String> insertedBy;
	public static volatile SingularAttribute<Base, String> updatedBy;

}
