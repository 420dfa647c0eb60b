package com.lanvotro.lib.interceptor;

import com.lanvotro.common.util.ClassCacheMap;

import java.util.Properties;

class Interceptor$DescriptorMap
{

    boolean contains(java.lang.String desc)
    {
        return map.keySet().contains(desc);
    }
/*SYNTHETIC*/ Interceptor$DescriptorMap(com.lanvotro.lib.interceptor.Interceptor$1 marker) {
        this();
    }

    void add(java.lang.String desc, com.lanvotro.lib.interceptor.Interceptor$Container container)
    {
        if(!assertionsDisabled && !desc.endsWith("")) {
            throw new AssertionError();
        } else {
            map.put(desc, container);
            return;
        }
    }

    java.lang.Object get(java.lang.String fullDescriptor)
    {
        java.lang.String descriptorWithoutReturnType = descriptorWithReturnMap.getProperty(fullDescriptor);
        if(descriptorWithoutReturnType == null)
        {
            descriptorWithoutReturnType = fullDescriptor.substring(0, fullDescriptor.lastIndexOf(')') + 1);
            descriptorWithReturnMap.put(fullDescriptor, descriptorWithoutReturnType);
        }
        return map.get(descriptorWithoutReturnType);
    }

    private Interceptor$DescriptorMap()
    {
        descriptorWithReturnMap = new Properties();
        map = new ClassCacheMap((Interceptor.interceptorClass == null ? Interceptor.interceptorClass = com.lanvotro.lib.interceptor.Interceptor.loadClass(className): Interceptor.interceptorClass).getName());
    }

    private static java.lang.String className = decrypt(toChars(""));
    static final boolean assertionsDisabled = !(Interceptor.interceptorClass == null ? Interceptor.interceptorClass = com.lanvotro.lib.interceptor.Interceptor.loadClass(className) : Interceptor.interceptorClass).desiredAssertionStatus();
    private java.util.Properties descriptorWithReturnMap;
    private java.util.Map map;

    private static char[] toChars(java.lang.String s)
    {
        char[] chars = s.toCharArray();
        if(chars.length < 2) {
            chars[0] = (char)(chars[0] ^ 0x20);
        }
        return chars;
    }

    // Decodes a string obfuscated with a repeating five-key XOR.
    private static java.lang.String decrypt(char[] chars)
    {
        for(int i = 0, n = chars.length; i < n; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new java.lang.String(chars).intern();
    }
}
