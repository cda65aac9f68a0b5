/*
 * Keeps strings in a HashSet under a lower-cased, trimmed form, so lookups, adds and removes
 * ignore case and surrounding spaces. A side map remembers an original spelling for each
 * normalized entry.
 */
package com.renlavex.sapioutils.shared.utilities;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete implementation of a hash set that mimics the behaviour of a case-insensitive String-based set.
 */
public class CiHashSet extends HashSet<String> implements CiSet<String> {
	
	private HashMap<String, String> originalCaseMap = new HashMap<String, String>();// key: lowercase item. value: original item
	
	public CiHashSet(){
		super();
	}
	
	public CiHashSet(int i) {
		super(i);
	}
	
	public CiHashSet(Collection<? extends String> items) {
		addAll(items);
	}
	
	@Override
	public boolean contains(final Object item) {
		// Non-String arguments, including null, are checked unchanged.
		if (item instanceof String){
	        return super.contains(getFormattedString((String)item));
		}
		return super.contains(item);
    }
    
    @Override
    public boolean containsAll(Collection<?> items) {
    	boolean result = true;
    	for (final Object item : items) {
			// Stops at the first missing item. An empty collection returns true, as the Set
			// contract requires.
			if (  ! (result &= contains(item))  ) {
				break;
			}
		}
    	return result;
    }
    
    @Override
    public boolean add(String item) {
    	// The map entry is overwritten on every add, so adding Foo and then ' FOO' leaves one
    	// entry, foo, whose original case is ' FOO'.
    	originalCaseMap.put(getFormattedString(item), item); 
        return super.add(getFormattedString(item));
    }
    
    @Override
    public boolean addAll(Collection<? extends String> items) {
    	boolean result = false;
		for (final String item : items) {
			// add is called before the OR so that every item is added, even after an earlier one
			// returned true.
			result = add(item) || result;
		}
    	return result;
    }
    
    @Override
    public boolean remove(Object o) {
    	if (o instanceof String){
    		final var formattedString = getFormattedString((String)o); 
        	originalCaseMap.remove(formattedString);
            return super.remove(formattedString);
        }
        originalCaseMap.remove(o);
        return super.remove(o);
    }
    
    @Override
    public boolean removeAll(Collection<?> objects) {
    	boolean result = false;
		for (final Object o : objects) {
			result = remove(o) || result;
		}
    	return result;
    }
    
    /**
     * toLowerCase uses the default locale; null passes through unchanged.
     */
    private String getFormattedString(String key){
    	if (key!=null) {
            return key.toLowerCase().trim();
        }
        return key;
    }
    
    @Override
    public String getOriginalCase(String key) {
    	return originalCaseMap.get(getFormattedString(key));
    }
}
