package com.dalvavio.mobilecontrol.migrator.dao;

/**
 * DBConfig<br>
 * <br>
 * Connection data of one database: JDBC driver class, URL, user, password and the name of the
 * persistence unit opened on it.
 */
public class DBConfig
{
	private String driver;

	private String databaseUrl;

	private String userName;

	private String password;

	private String persistenceUnitName;

	public String getDriver()
	{
		return driver;
	}

	public void setDriver(String driver)
	{
		this.driver = driver;
	}

	public String getDatabaseUrl()
	{
		return databaseUrl;
	}

	public void setDatabaseUrl(String databaseUrl)
	{
		this.databaseUrl = databaseUrl;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPersistenceUnitName()
	{
		return persistenceUnitName;
	}

	public void setPersistenceUnitName(String persistenceUnitName)
	{
		this.persistenceUnitName = persistenceUnitName;
	}
}
