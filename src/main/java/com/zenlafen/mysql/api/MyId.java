/*
 * Holds an identifier as a string, converting Long, Integer and UUID values with toString; a null
 * Long or Integer argument throws NullPointerException.
 */
package com.zenlafen.mysql.api;

import java.util.UUID;

public class MyId    {
    private String m_id = null;

    private MyId() {
    }

    public MyId(String id)  {
        m_id = id;
    }

    public MyId(Long id)  {
        m_id = id.toString();
    }

    public MyId(Integer id)  {
        m_id = id.toString();
    }

    public MyId(UUID id)  {
        m_id = id.toString();
    }

    public String getId()   {
        return m_id;
    }

    public void setId(String id)    {
        m_id = id;
    }
}
