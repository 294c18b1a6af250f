/*
 * Wraps one tab's list. It inflates the panel layout, sets up a linear RecyclerView, and fills it
 * through an ItemAdapter built from the root fields named after the tab's root field. Refresh
 * requests go to the owning fragment's refreshTabs, and notifyDataChanged rebinds all rows.
 */
package app.panel;

import app.adapter.ItemAdapter;
import app.files.ItemFragment;
import app.menu.FormField;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import R.ConfigSession;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlevan.android.tikapp.views.LinearLayoutManagerWrapper;

import java.util.Comparator;

public class RecyclerPanel {
	private View rootView;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private ItemAdapter adapter;
	private FormField item;
	private ItemFragment listener;

	public static class PanelComparator implements Comparator {


		public int compareItems(RecyclerPanel a, RecyclerPanel b)
		{
			// Masking with Integer.MAX_VALUE clears the sign bit, so both values lie in
			// 0..MAX_VALUE and pa - pb cannot overflow. Example: priority -1 becomes 2147483647
			// and sorts after priority 5.
			int pa = a.getItem().getPriority() & Integer.MAX_VALUE;
			int pb = b.getItem().getPriority() & Integer.MAX_VALUE;

			return pa - pb;
		}

		public int compare(Object a, Object b) {
			return compareItems((RecyclerPanel) a, (RecyclerPanel) b);
		}
	}


	public RecyclerPanel(LayoutInflater inflater,FormField rootItem, ConfigSession childSession,
                         ItemFragment parent) {
		rootView = inflater.inflate(LayoutIds.panelLayout, null);
		recyclerView=  (RecyclerView) rootView.findViewById(ViewIds.recyclerView);

		layoutManager = new LinearLayoutManagerWrapper(inflater.getContext());

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);

		// The adapter receives this panel before listener and item are assigned; its constructor
		// only stores the reference, so refresh must not run before this constructor returns.
		adapter = new ItemAdapter(childSession, childSession.getRoot().getFieldsNamed(rootItem.getName()), this);
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listener = parent;
		item = rootItem;

	}

	public void refresh() {
		listener.refreshTabs();
	}

	public ItemFragment getListener() {
		return listener;
	}

	public FormField getItem() {
		return item;
	}

	public View getView() {
		return rootView;
	}

	public void notifyDataChanged()
	{
		adapter.notifyDataSetChanged();
	}
}
