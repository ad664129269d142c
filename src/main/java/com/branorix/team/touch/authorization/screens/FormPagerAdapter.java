/*
 * Builds the pages of a five-step authorization pager, in the fixed order of the fragments array,
 * and keeps every page it currently shows in the same mode. getItem makes a new page from its
 * class through its no-argument constructor. instantiateItem, which the pager calls for new and
 * restored pages alike, pushes the current mode into the page and records it by position. The
 * destroyItem overloads drop that record again. updateMode and getFormFragment work only on the
 * pages recorded at that moment.
 */
package com.branorix.team.touch.authorization.screens;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.HashMap;

/**
 * Lint is silenced because pageReferenceMap is keyed by boxed Integer positions in a HashMap.
 */
@SuppressLint("UseSparseArrays")
public class FormPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Array order is page order, so FormFragment is position 2 and getCount is always 5.
	 */
	private Class<?> fragments[] = new Class<?>[] {
			WelcomeFragment.class,
			EmailValidationMasterFragment.class,
			FormFragment.class,
			FinalFragment.class,
			AlreadyAuthorizedFragment.class
	};
	private int mode;
	
	/**
	 * Holds only pages between instantiateItem and destroyItem, so a position may be missing.
	 */
	protected HashMap <Integer, AuthorizationFormFragment> pageReferenceMap = new HashMap<Integer, AuthorizationFormFragment>();
	

	public FormPagerAdapter(FragmentManager fm, int mode) {
		super(fm);
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
	
	/**
	 * Pages not yet built get the new mode later, when instantiateItem reads the mode field.
	 */
	public void updateMode(int mode){
		this.mode = mode;
		
		Collection <AuthorizationFormFragment> currentFragments = pageReferenceMap.values();
		
		for (AuthorizationFormFragment fragment : currentFragments) {
			if (fragment != null){
				fragment.setMode(mode);
			}
		}
	}
	
	/**
	 * Looks up position 2; returns null while that page is not instantiated.
	 */
	public FormFragment getFormFragment(){
		return (FormFragment) getFragment(FormFragment.class);
	}
	
	/**
	 * 
	 * @param clazz
	 * @return index of fragment in array of fragments. If fragment is not in array of fragments return 0. 
	 */
	public int getFragmentIndex(Class <?> clazz){
		int index = 0;
		
		for (int i = 0; i < fragments.length; i++){
			if (fragments[i].equals(clazz)){
				index = i;
				break;
			}
		}
		
		return index;
		
	}
	
	private Fragment getFragment(Class <?> clazz){
		return pageReferenceMap.get(getFragmentIndex(clazz));
	}
	
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast requires every class in fragments to extend AuthorizationFormFragment, or a
        // ClassCastException follows.
        AuthorizationFormFragment fragment = (AuthorizationFormFragment)super.instantiateItem(container, position);
        fragment.setMode(mode);
        pageReferenceMap.put(position, fragment);
        return fragment;        
    }
	
    @Override
    public Fragment getItem(int position) {
    	Fragment fragment = createFragment(fragments[position]);
         return fragment;
    }
    
    private void destroyItem(int position){
        pageReferenceMap.remove(position);
    }
    
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        destroyItem(position);
    }
    
    @Override
    public void destroyItem (View container, int position, Object object){
    	super.destroyItem(container, position, object);
    	destroyItem(position);
    }
	
	private Fragment createFragment(Class <?> fragmentClass){
		try {
			return (Fragment) fragmentClass.newInstance();
		} catch (InstantiationException e1) {
			// InstantiationException arises for a class with no usable no-argument constructor,
			// such as an abstract one.
			throw new RuntimeException("Fragments must have empty constructors", e1);
		} catch (IllegalAccessException e1) {
			throw new RuntimeException("Cannot happen", e1);
		}
	}

}
