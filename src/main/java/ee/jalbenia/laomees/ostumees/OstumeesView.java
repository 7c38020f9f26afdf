/*
 * Builds the basket screen as a ViewPager2 joined to a TabLayout. The list tabFragmendid decides
 * both which page fragment FragmentAdapter creates and which title TabLayoutMediator puts on each
 * tab, so a list index is also the tab index. Both pages receive the same Ostukorv, and
 * kuvaOstukorviTab relies on the basket page being first.
 */
package ee.jalbenia.laomees.ostumees;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.Ostukorv;

import java.util.ArrayList;

public class OstumeesView extends BaseViewMVC
{
	FragmentAdapter adapter;
	ViewPager2 viewPager;
	TabLayout tabLayout;
	Ostukorv ostukorv;
	/**
	 * Order here is tab order; index 0 is the basket page.
	 */
	ArrayList<Class> tabFragmendid=new ArrayList<>();
	
	public OstumeesView(LayoutInflater inflater, ViewGroup parent, FragmentManager fm, Lifecycle l, Ostukorv ostukorv)
	{
		rootView = inflater.inflate(R.layout.view_ostumees, parent, false);
		this.ostukorv=ostukorv;
		viewPager=rootView.findViewById(R.id.viewPager);
		tabLayout=rootView.findViewById(R.id.tabLayout);
		// A limit of 10 keeps both pages' fragments alive while off screen, so switching tabs does
		// not rebuild them.
		viewPager.setOffscreenPageLimit(10);
		koostaTabid(fm, l);
	}
	
	public void koostaTabid(FragmentManager fm, Lifecycle l)
	{
		// The list is rebuilt on every call, but the adapter and mediator below are created only
		// on the first call.
		tabFragmendid.clear();
		tabFragmendid.add(OstukorviSisuFragment.class);
		tabFragmendid.add(KataloogFragment.class);

		if (adapter!=null) return;
		
		adapter=new FragmentAdapter(fm,l);
		viewPager.setAdapter(adapter);
		
		new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> 
		{
			// taga et ei puruks läheks kui tabijuhjereid vähendada
			if (position>=tabFragmendid.size()) return;
			if (tabFragmendid.get(position)==OstukorviSisuFragment.class) tab.setText(R.string.ostukorv);
			else if (tabFragmendid.get(position)==KataloogFragment.class) tab.setText(R.string.kataloog);

		}).attach();
	}

	public void kuvaOstukorviTab()
	{
		// Does nothing when the basket tab is already selected.
		if (tabLayout.getSelectedTabPosition()!=0)
		{
			tabLayout.selectTab(tabLayout.getTabAt(0));
		}
	}

	public class FragmentAdapter extends FragmentStateAdapter
	{
	    public FragmentAdapter(FragmentManager fm, Lifecycle l)
	    {
	        super(fm, l);
	    }

	    @Override
	    public Fragment createFragment(int pos)
	    {
	    	// taga et ei puruks läheks kui tabijuhjereid vähendada
			if (pos>=tabFragmendid.size()) return null;
			if (tabFragmendid.get(pos)==OstukorviSisuFragment.class) return OstukorviSisuFragment.newInstance(ostukorv);
			if (tabFragmendid.get(pos)==KataloogFragment.class) return KataloogFragment.newInstance(ostukorv);
			return null;
	    }

	    @Override
	    public int getItemCount()
	    {
	        // The page count follows the list, so it is 2 here.
	        return tabFragmendid.size();
	    }
	}

}
