/*
 * Holds the settings for reaching one MySQL data source (domain, context, database name, user
 * name, password, host, port, environment and access) as plain strings, with no validation or
 * conversion. They can be filled through either constructor, or through the setters after the
 * no-argument constructor. The getters return exactly what was stored, so any setting never
 * assigned reads as null.
 */
package com.zenlafen.mysql.api;

/**
 * Connection settings of a MySQL data source.
 */
public class MyProxyDataSource
{
    /**
     * Every field starts as null and keeps that value until a constructor or setter assigns it;
     * the port is kept as text, so nothing here checks that it is a number.
     */
    private String m_domain         = null;
    private String m_context        = null;
    private String m_databaseName   = null;
    private String m_databaseUserName = null;
    private String m_databasePassword = null;
    private String m_databaseHost     = null;
    private String m_databasePort     = null;
    private String m_databaseEnv      = null;
    private String m_databaseAccess   = null;
    
    
    /**
     * Leaves every setting null, so each one needed must be supplied through its setter.
     */
    public MyProxyDataSource()
    {
    }
    
    
    /**
     * Seven-argument form: environment and access are not taken here and remain null unless set
     * later.
     */
    public MyProxyDataSource(
            String  domain,
            String  context,
            String  databaseName,
            String  databaseUserName,
            String  databasePassword,
            String  databaseHost,
            String  databasePort)
    {
        m_domain = domain;
        m_context = context;
        m_databaseName = databaseName;
        m_databaseUserName = databaseUserName;
        m_databasePassword = databasePassword;
        m_databaseHost = databaseHost;
        m_databasePort = databasePort;
    }

    
    
    /**
     * Nine-argument form: environment and access are passed sixth and seventh, before host and
     * port, so host and port sit in different positions than in the seven-argument form, and
     * mixing up the two call shapes would store values in the wrong fields.
     */
    public MyProxyDataSource(
            String  domain,
            String  context,
            String databaseName,
            String databaseUserName,
            String databasePassword,
            String databaseEnv,
            String databaseAccess,
            String databaseHost,
            String databasePort)
    {
        m_domain = domain;
        m_context = context;
        m_databaseName = databaseName;
        m_databaseUserName = databaseUserName;
        m_databasePassword = databasePassword;
        m_databaseHost = databaseHost;
        m_databasePort = databasePort;
        m_databaseEnv = databaseEnv;
        m_databaseAccess = databaseAccess;
    } 
    
    public String getDomain()
    {
    	return m_domain;
    }
    
    public String getContext()
    {
    	return m_context;
    }
    
    public String getDatabaseName()
    {
    	return m_databaseName;
    }
    
    public String getDatabaseUserName()
    {
    	return m_databaseUserName;
    }
    
    
    public String getDatabasePassword()
    {
    	return m_databasePassword;
    }    
    
    
    public String getDatabaseHost()
    {
        return m_databaseHost;
    }    
    
    
    public String getDatabasePort()
    {
        return m_databasePort;
    }    
    
    
    public String getDatabaseEnv()
    {
        return m_databaseEnv;
    }      
    
    
    public String getDatabaseAccess()
    {
        return m_databaseAccess;
    }          
    
    /**
     * Setters overwrite the stored value without any check; passing null returns a setting to its
     * initial state.
     */
    public void setDomain(String domain)
    {
    	m_domain = domain;
    }
    
    
    public void setContext(String context)
    {
    	m_context = context;
    }
    
    
    public void setDatabaseName(String databaseName)
    {
    	m_databaseName = databaseName;
    }
    
    
    public void setDatabaseUserName(String databaseUserName)
    {
    	m_databaseUserName = databaseUserName;
    }
        
    
    public void setDatabasePassword(String databasePassword)
    {
    	m_databasePassword = databasePassword;
    }
    
    
    public void setDatabaseHost(String databaseHost)
    {
        m_databaseHost = databaseHost;
    }
    
    
    public void setDatabasePort(String databasePort)
    {
        m_databasePort = databasePort;
    }    
    
    
    public void setDatabaseEnv(String databaseEnv)
    {
        m_databaseEnv = databaseEnv;
    } 
    
    
    public void setDatabaseAccess(String databaseAccess)
    {
        m_databaseAccess = databaseAccess;
    }     
}
