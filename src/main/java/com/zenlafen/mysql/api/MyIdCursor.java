/*
 * Collects ids with add, then walks them once with hasNext and next; the iterator is created on
 * the first hasNext call over a non-empty list.
 */
package com.zenlafen.mysql.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyIdCursor  {
    private List<MyId> m_idList = new ArrayList<MyId>();
    private Iterator<MyId> m_iterator = null;

    public void add(MyId id)    {
        m_idList.add(id);
    }

    public boolean hasNext()    {
        if (m_idList != null && m_idList.size() > 0)   {
            if (m_iterator == null) {
                m_iterator = m_idList.iterator();
            }
            return m_iterator.hasNext();
        }
        return false;
    }

    /**
     * Must follow a true hasNext, because before that the iterator is null; calling add after
     * iteration starts makes this call throw ConcurrentModificationException.
     */
    public MyId next()  {
        return m_iterator.next();
    }
}
