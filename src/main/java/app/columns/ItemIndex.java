/*
 * Sorts a router's menu groups into buckets keyed by group name and orders the buckets for
 * display. build passes each non-null group through addItem, then drops buckets without visible
 * items. sortedGroups copies the buckets into a TreeMap ordered by the order of each bucket's
 * first visible item. Disabled entries are kept apart as hidden items, and each bucket takes its
 * icon from the first entry whose effective icon is not dirty.
 */
package app.columns;

import app.menu.ColorTheme;
import app.menu.MenuGroup;
import app.menu.filter.Router;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ItemIndex
{
	private HashMap groups = new HashMap();

	/**
	 * Keys are collected first and removed in a second loop, because removing from the HashMap
	 * while iterating its key set throws ConcurrentModificationException. A bucket holding only
	 * hidden items counts as empty.
	 */
	private void removeEmptyGroups()
	{
		ArrayList<String> emptyGroups = new ArrayList<String>();
		
		for (String k : (Set<String>)groups.keySet())
		{
			if (ItemGroup.itemsOf( (ItemGroup) groups.get(k)).isEmpty())
				emptyGroups.add(k);	
		}	
		
		for (String k : emptyGroups)
		{
			groups.remove(k);
		}	
	}
	
	public static ItemIndex build(Router router)
	{
		ItemIndex ret = new ItemIndex();
		
		ArrayList<MenuGroup> m = router.getGroups();
		
		for (MenuGroup i : m)
		{
			if (i != null)
			{
				ret.addItem(i);				
			}
		}
		
		ret.removeEmptyGroups();
		
		return ret;
	}
	
	/**
	 * Entries displayed as "Quick Set" are skipped. The bucket key is getGroup() when not blank,
	 * else getName(); the title applies only when the bucket is first created.
	 */
	public ItemIndex addItem(MenuGroup  group)
	{
		if (group.getDisplayName().equals("Quick Set"))
		{
			return this;
		}

		String realKey = group.getName();
		String key = group.getGroup();
		
		
		Log.d("SKIN","Add item: " + String.format("N: %1$12s  G: %2$12s  T:%3$12s", realKey, key, group.getTitle()));

		
		
		if (!key.trim().isEmpty())
		{
			realKey = key;
		} 

		String title = group.getDescription();

		if (title.isEmpty())
		{
			title = group.getShortName();
		}

		if (groups.get(realKey) != null)
		{
			((ItemGroup)groups.get(realKey)).addItem(group);
		}
		else
		{
			groups.put(realKey,new ItemGroup(realKey, title).addItem(group));
		}
		
		return this;
	}
	
	public TreeMap sortedGroups()
	{
		ItemComparator cmp = new ItemComparator(groups);
		TreeMap ret = new TreeMap(cmp);
		ret.putAll(groups);
		return ret;
	}

	public static class ItemGroup
	{
		private String key, label;
		private ArrayList items = new ArrayList(), hiddenItems = new ArrayList();
		private ColorTheme source = ColorTheme.ThemeCompanion.dirtyTheme();

		public ItemGroup(String key, String label)
		{
			this.key = key;
			this.label = label;
		}

		static ArrayList itemsOf(ItemGroup g) {
			return g.items;
		}

		public ItemGroup addItem(MenuGroup  item)
		{
			// source starts dirty and is replaced once, by the first item whose effective icon is
			// not dirty; disabled items can supply it too.
			if (source.isDirty() && !item.getEffectiveIcon().isDirty())
			{
				source = item.getEffectiveIcon(); // get icon
			}

			if (item.isDisabled())
			{
				hiddenItems.add(item);
			}
			else
			{
				items.add(item);
			}

			return this;
		}


		public String getLabel()
		{
			return label;
		}

		public ArrayList getHiddenItems()
		{
			return hiddenItems;
		}

		public ColorTheme getSource()
		{
			return source;
		}

		public MenuGroup getFirstItem()
		{
			return (MenuGroup) items.get(0);
		}

		public ArrayList<MenuGroup> getItems()
		{
			return items;
		}

		public boolean hasLabel()
		{
			return (!label.isEmpty());
		}

		public boolean isSingle()
		{
			// countItems includes hidden items, so one visible plus one hidden is not single; only
			// fewer than two in total is.
			return (items.size()<2 && countItems() < 2);
		}

		public int countItems()
		{
			return items.size()+hiddenItems.size();
		}


	}

	class ItemComparator implements Comparator
	{
		Map groups = null;

		public ItemComparator(Map groups)
		{
			this.groups = groups;
		}

		public int compareGroups(String a, String b)
		{
			// Never returns 0: equal orders compare as greater, so distinct keys with the same
			// order both stay in the TreeMap. Both buckets need at least one visible item.
			int ia = ((ItemGroup)groups.get(a)).getFirstItem().getOrder();
			int ib = ((ItemGroup)groups.get(b)).getFirstItem().getOrder();

			if (ia >= ib)
			{
				return 1;
			} else
			{
				return -1;
			}
		}

		public int compare(Object a, Object b)
		{
			String sa = (String) a;
			String sb = (String) b;
			return compareGroups(sa, sb);
		}
	}
}
