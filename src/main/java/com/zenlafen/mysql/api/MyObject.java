package com.zenlafen.mysql.api;

import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Serialization helpers shared by subclasses. Failures are logged, never thrown, and surface to
 * the caller as a null result.
 */
public class MyObject
{
    /**
     * One static mapper is shared by every instance and subclass.
     */
    private static ObjectMapper c_mapper = new ObjectMapper();
    
    
    //utility methods
    protected String toString(Object object)
    {
        String value = null;
        try
        {
            //convert Object to JSON string
            value = c_mapper.writeValueAsString(object);
            
            
            //if we're serializing a Map and it contains any 4-byte unicode characters,
            //base64 encode the JSON string
            if(Map.class.isAssignableFrom(object.getClass()) &&
               StringUtil.containsFourByteUnicodeCharacters(value))
            {
                LOGGER.trace(getClass().getName(), "JSON contains 4-byte unicode characters - encoding as base64");
                // Encoded as UTF-8, and toObject decodes it as UTF-8, whatever the platform's
                // default charset.
                value = DatatypeConverter.printBase64Binary(value.getBytes(StandardCharsets.UTF_8));
            }
        }
        catch(Exception e)
        {
            LOGGER.logStackTrace(e);
        }
        
        return value;
    }
    
    
    /**
     * Returns null for null, empty or whitespace-only data, and also when decoding or parsing
     * fails.
     */
    protected Object toObject(Class<?> classInstance, String data)
    {
        //nothing to deserialize
        if(data == null || data.trim().length() == 0)
            return null;
        
        Object object = null;
        try
        {
            //if expecting JSON but data is not JSON, assume it's base64 encoded
            if(Map.class.isAssignableFrom(classInstance) && !data.startsWith("{"))
            {
                // At most the first 10 characters are logged.
                LOGGER.forceInfo(getClass().getName(), 
                            classInstance.getName() + 
                            " serialized value (" + 
                            data.substring(0, (data.length() > 10 ? 10 : data.length())) + 
                            " ...) is not JSON - assuming base64-encoded");
                data = new String(DatatypeConverter.parseBase64Binary(data), StandardCharsets.UTF_8);
            
                //fail if still not JSON
                if(!data.startsWith("{"))
                {
                    // Caught below, so the caller receives null rather than this exception.
                    throw new IllegalArgumentException(classInstance.getName() + 
                            " serialized value (" + 
                            data.substring(0, (data.length() > 10 ? 10 : data.length())) + 
                            " ...) is neither JSON nor base64-encoded JSON");
                }
            }

            //unpack the string into an instance of the requested class
            object = c_mapper.readValue(data, classInstance);
        }
        catch(Exception e)
        {
            LOGGER.logStackTrace(e);
        }
        
        return object;
    }
    
    
    /**
     * Example: "1a.b-c" becomes "xa_b6c". A non-letter first character is replaced by 'X', not
     * prefixed. Empty input gives "", and null input throws.
     */
    protected String normalize(String name)
    {
        char []c = name.toCharArray();
        StringBuffer sb = new StringBuffer();
        for(int ix = 0; ix < c.length; ix++)
        {
            if(ix == 0 && !Character.isLetter(c[ix]))
                sb.append('X');
            else if(!Character.isLetterOrDigit(c[ix]) && c[ix] != '_')
            {
                if(c[ix] == '.')
                    sb.append('_');
                else
                    sb.append('6');  //Ascii 6
            }
            else
               sb.append(c[ix]);
        }
        
        //convert string to lowercase
        return sb.toString().toLowerCase();
    }    
}
