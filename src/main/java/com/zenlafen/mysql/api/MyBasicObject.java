/*
 * Holds one stored record in one of two shapes: a value kept in string form with its class name so
 * it can be rebuilt later, or a reference to a blob kept elsewhere by location. MyCollection
 * writes the string form of a MyBasicObject into each row's value column and reads it back. It
 * then reaches either the value, through toObject, or the blob bytes, through blobStream and
 * streamWithLength, which ask BlobSaver with the store name the caller passes in.
 */
package com.zenlafen.mysql.api;

import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.service.BlobSaver;
import com.zenlafen.core.common.service.LOGGER;

import java.io.File;
import java.io.InputStream;
import java.net.URI;

public class MyBasicObject extends MyObject implements MyLiterals
    {
	private static final String CLASS_NAME = MyBasicObject.class.getName();

    /**
     * Defaults to the creation time in milliseconds, so two objects built in the same millisecond
     * share a value unless setInternalId replaces it.
     */
    private Long m_internalId   = new Long(System.currentTimeMillis());
    private String m_className  = null;
    private String m_object     = null;
    private MyId   m_id         = null;
    private String m_uri        = null;

    public MyBasicObject() { }    

    /**
     * Value form: the object's string form and its class name are kept so toObject can rebuild it,
     * and no blob uri is set; a null classInstance throws NullPointerException.
     */
    public MyBasicObject(MyId id, Object object, Class<?> classInstance) 
        {
        m_id         = id;
        m_object     = toString(object);
	    m_className  = classInstance.getName();
        } 

    public MyBasicObject(MyId id, Object object, Class<?> classInstance, URI blob, String blobStore) 
        {
        m_id         = id;
        m_object     = toString(object);
	    m_className  = classInstance.getName();
	    // For the file store the URI becomes an absolute file path, which needs a file-scheme URI
	    // or new File throws IllegalArgumentException; any other store keeps the URI text as
	    // given.
	    if (blobStore.equals(BLOB_STORE_FILE)) 
	    	m_uri = (new File(blob)).getAbsolutePath();
	    else
	    	m_uri = blob.toString();
        }
    /**
     * Blob-only form: no value or class name is set, so toObject on such an object logs a failure
     * and returns null.
     */
    public MyBasicObject(MyId id, URI blob, String blobStore)
    {
            m_id = id;
            if (blobStore.equals(BLOB_STORE_FILE)) 
            	m_uri = (new File(blob)).getAbsolutePath();
            else
            	m_uri = blob.toString();
    }
    public Long getInternalId() 
        {
        return m_internalId;
        }

    public String getClassName() 
        {
        return m_className;
        }

    public String getObject() 
        {
        return m_object;
        }

    public MyId getId() 
        {
        return m_id;
        }

    public String getUri() 
        {
        return m_uri;
        }

    public void setInternalId(Long internalId)
        {
        m_internalId = internalId;
        }

    public void setClassName(String className)
        {
        m_className = className;
        }

    public void setObject(String object)
        {
        m_object = object;
        }

    public void setId(MyId id)
        {
        m_id = id;
        }

    public void setUri(String uri)
        {
        m_uri = uri;
        }
    
    /**
     * Loads the class by its recorded name and rebuilds the value from the stored string; any
     * failure, including an unknown class or the null class name of a blob-only record, is logged
     * and yields null instead of an exception.
     */
    public Object toObject()
        {
    	Object object = null;
    	try 
            {
    		object = toObject(Class.forName(m_className), m_object);
            }
    	catch (Exception ex) 
            {
    		LOGGER.logStackTrace(ex);
            }
    	return object;
        }

    public InputStream blobStream(String blobStore) throws Exception
        {
        return streamWithLength(blobStore).getStream();
        }

    public IStreamWithLength streamWithLength(String blobStore) throws Exception
        {
    	return BlobSaver.findBlobStreamWithLength(blobStore, m_uri);
        }

    }
