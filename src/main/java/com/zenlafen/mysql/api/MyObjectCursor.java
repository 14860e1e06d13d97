package com.zenlafen.mysql.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  Object to traverse through a list of MyObjects one at a time
 */
public class MyObjectCursor
{
    private List<MyBasicObject> m_objectList;
    /**
     * Created lazily on the first hasNext() and never reset, so the cursor makes only one pass.
     */
    private Iterator<MyBasicObject> m_iterator;
    
    
    /**
     * Constructor
     */
    public MyObjectCursor()
    {
        m_objectList = new ArrayList<MyBasicObject>();
        m_iterator   = null;
    }
    
    
    /**
     * Add a MyObject to the list
     * 
     * @param object Object to add
     */
    public void add(MyBasicObject object)
    {
        m_objectList.add(object);
    }
    
    
    /**
     * Check if list has more objects
     * 
     * @return true if MyBasicObject has next (i.e. valid) object in list
     */
    public boolean hasNext()
    {
        // For an empty list the iterator is never created.
        if( m_objectList != null && m_objectList.size() > 0  )
        {
            if( m_iterator == null )
            {
                m_iterator = m_objectList.iterator();
            }
            
            return m_iterator.hasNext();
        }
        else
        {
            //empty list - return
            return false;
        }
    }
    
    
    /**
     * Returns a MyBasicObject from list
     * Returns as MyBasicObject. Cast it to your object type
     * 
     * @return MyBasicObject from list
     */
    public MyBasicObject next()
    {
        // Call hasNext() first. Before that the iterator is null and this throws. Adding objects
        // after the first hasNext() makes this throw ConcurrentModificationException.
        return m_iterator.next();
    } 
}
