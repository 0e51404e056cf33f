/*
 * Wraps a ListAdapter and inserts an alphabetical header row before each group of items that share
 * an initial. There are 27 groups: one for non-alphabetic initials and one for each letter 'A' to
 * 'Z'. setArray reorders the items so each group is contiguous, records the header positions and
 * their letters, and enables sections only when both the item count and the group count reach
 * thresholds. Every position-based method maps a list position to a wrapped-adapter index by
 * subtracting the headers before it. Headers use view type 0 and are disabled, while wrapped view
 * types are shifted up by one.
 */
package fr.belvivel.mediacenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * wraps another ListAdapter so that it can be displayed with sections.
 */
public class SectionAdapter extends BaseAdapter {
	static final String MODULE = "MDC:SectionAdapter";
	private Context mContext;
	/**
	 * Holds only the items; headers exist solely as positions kept here and never appear in the
	 * wrapped list.
	 */
	private ListAdapter mListAdapter;
	private int mSectionHeaderLayoutId;
	private int mSectionTitleTextViewId;
	/**
	 * List positions of the headers in ascending order, matching the letters of sectionsString
	 * index by index; for example, letters "ABC" at positions [0,3,5].
	 */
	private ArrayList<Integer> sectionsPositions;
	private String sectionsString;
	/**
	 * Sections are numbered 0 for any non-alphabetic initial and 1 to 26 for 'A' to 'Z'.
	 */
	private static char firstSection = 'A';
	private static char lastSection = 'Z';
	/**
	 * Starts true but with no sections, so nothing is inserted until setArray decides.
	 */
	private boolean sectionsEnabled = true;

	private static final int VIEW_TYPE_SECTION_HEADER = 0;

	static class SectionHolder {
		public TextView titleTextView;
	}

	/**
	 * Wrap any ListAdapter and add the functionality to display by sections
	 */
	public SectionAdapter(Context context, ListAdapter listAdapter, int sectionHeaderLayoutId,
			int sectionTitleTextViewId) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null.");
		}
		if (listAdapter == null) {
			throw new IllegalArgumentException("listAdapter cannot be null.");
		}
		// The header layout is inflated once here, only to check that the title id names a
		// TextView.
		if (!isTextView(context, sectionHeaderLayoutId, sectionTitleTextViewId)) {
			throw new IllegalArgumentException("sectionTitleTextViewId should be a TextView.");
		}
		mContext = context;
		mListAdapter = listAdapter;
		mSectionHeaderLayoutId = sectionHeaderLayoutId;
		mSectionTitleTextViewId = sectionTitleTextViewId;

		sectionsPositions = new ArrayList<Integer>();
		sectionsString = "";
	}

	private boolean isTextView(Context context, int layoutId, int textViewId) {
		View view = View.inflate(context, layoutId, null);
		View textView = view.findViewById(textViewId);
		return textView instanceof TextView;
	}

	@Override
	public int getCount() {
		// Adds one row per section letter. getSections is empty when sections are off, so the
		// count then equals the wrapped count.
		return mListAdapter.getCount() + getSections().length();
	}


	public int getContentCount() {
		return mListAdapter.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SectionHolder sectionHolder = null;

		// Header rows reuse a SectionHolder stored as the view tag. ListView only hands back a
		// recycled view of the same type, so a recycled header view carries one.
		switch (getItemViewType(position)) {
		case VIEW_TYPE_SECTION_HEADER:
			if (convertView == null) {
				convertView = View.inflate(mContext, mSectionHeaderLayoutId, null);
				sectionHolder = new SectionHolder();
				sectionHolder.titleTextView = (TextView) convertView.findViewById(mSectionTitleTextViewId);
				convertView.setTag(sectionHolder);
			} else {
				sectionHolder = (SectionHolder) convertView.getTag();
			}
			break;
		default:
			convertView = mListAdapter.getView(getIndexForPosition(position), convertView, parent);
			break;
		}

		if (sectionHolder != null) {
			// With letters "ABC" at [0,3,5], position 5 maps to section 2 and shows 'C'.
			String sectionName = String.valueOf(getSections().charAt(getSectionForPosition(position)));
			sectionHolder.titleTextView.setText(sectionName);
		}

		if (hasSections()) {
			// Right padding of BROWSE_INDEXER_WIDTH, scaled by screen density, keeps rows clear of
			// the index strip while sections show. It is reset to zero otherwise because recycled
			// views may keep the old padding.
			int pad = Math.round(Consts.BROWSE_INDEXER_WIDTH * mContext.getResources().getDisplayMetrics().density);
			convertView.setPadding(0, 0, pad, 0);
		} else {
			convertView.setPadding(0, 0, 0, 0);
		}
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Headers are disabled, so every row counts as enabled only when sections are off.
		return mListAdapter.areAllItemsEnabled() && sectionsEnabled == false;
	}

	public boolean hasSections() {
		return sectionsEnabled;
	}

	/**
	 * Type 0 is reserved for headers and wrapped types are shifted up by one, matching the extra
	 * type in getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		if (sectionsEnabled) {
			int index = getIndexForPosition(position);
			for (int i = 0; i < sectionsPositions.size(); i++) {
				// get returns an Integer, which is unboxed here, so this compares values.
				if (sectionsPositions.get(i) == position) {
					return VIEW_TYPE_SECTION_HEADER;
				}
			}
			return mListAdapter.getItemViewType(index) + 1;
		} else {
			return mListAdapter.getItemViewType(position) + 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return mListAdapter.getViewTypeCount() + 1;
	}

	@Override
	public boolean isEnabled(int position) {
		if (sectionsEnabled) {
			for (int i = 0; i < sectionsPositions.size(); i++) {
				if (sectionsPositions.get(i) == position) {
					return false;
				}
			}
			return mListAdapter.isEnabled(getIndexForPosition(position));
		} else {
			return mListAdapter.isEnabled(position);
		}

	}

	@Override
	public ListItem getItem(int position) {
		// A header position maps to the first item of its section, because only the headers before
		// it are subtracted.
		return mListAdapter.getItem(getIndexForPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return mListAdapter.getItemId(getIndexForPosition(position));
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Converts a list position into an index in the wrapped adapter,
	 * skipping the section headers placed before it
	 */
	public int getIndexForPosition(int position) {
		// Counts headers strictly before position, stopping at the first one that is not, which
		// relies on ascending order. With headers at [0,3,5], position 4 has two headers before it
		// and maps to index 2.
		if (sectionsEnabled) {
			int numberOfSectionsBefore = 0;
			for (int i = 0; i < sectionsPositions.size(); i++) {
				if (sectionsPositions.get(i) < position) {
					numberOfSectionsBefore++;
				} else {
					break;
				}
			}
			position -= numberOfSectionsBefore;
		}

		return position;
	}

	public ArrayList<MediaFile> getArray(boolean withSections) {
		if (withSections) {
			return mListAdapter.getArray();
		} else {
			return mListAdapter.getArray();
		}
	}

	/**
	 * Groups items by initial, keeping the items within each section in the order they were met.
	 * When add is true and sections already exist, only the items past the current count are
	 * placed, after the adapter's already grouped prefix. Otherwise the whole list is grouped, and
	 * the caller's list is reordered in place and returned.
	 */
	public ArrayList setArray(ArrayList objects, boolean sectionsEnabled, boolean add) {
		ArrayList newList = objects;

		int totalNbVisibleSections = 0;
		int currentSection = 0;

		String theSectionsString = "";
		ArrayList<Integer> theSectionsPositions = new ArrayList<Integer>();
		boolean theSectionsEnabled = false;

		// Below the item threshold, or when sections are not requested, the list is used unchanged
		// and sections end up off.
		if (sectionsEnabled && objects.size() >= Consts.BROWSE_INDEXER_ITEMS_THRESHOLD) {
			// 27 slots, each holding the item index (headers not counted) where that section
			// starts, or -1 when the section is absent.
			int[] allSectionsPositions = new int[1 + lastSection - firstSection + 1];
			int sortArrayFrom;

			// Append mode assumes the first getCount() entries of objects are the items already
			// shown, and keeps the adapter's grouped copy of them instead.
			if (add && sectionsString.length() > 0 && mListAdapter.getCount() <= objects.size()) {
				// Add new elements at the end

				sortArrayFrom = mListAdapter.getCount();

				newList = new ArrayList<ListItem>(mListAdapter.getArray().subList(0, sortArrayFrom));
				newList.addAll(objects.subList(sortArrayFrom, objects.size()));

				totalNbVisibleSections = sectionsString.length();

				// Add a -1 to the position if section doesn't exist.
				for (int i = 0; i < allSectionsPositions.length; i++) {
					String section = sectionIntToChar(i);
					if (sectionsString.contains(section)) {
						allSectionsPositions[i] = sectionsPositions.get(sectionsString.indexOf(section))
								- currentSection;
						currentSection++;
					} else {
						allSectionsPositions[i] = -1;
					}
				}
			} else {
				// New array
				sortArrayFrom = 0;
				newList = objects;

				Arrays.fill(allSectionsPositions, -1);
			}

			if (newList != null) {
				int charCode;
				int leftSection;
				int rightSection;
				boolean hasBeenInserted;

				// Insert missing items in correct section
				for (int i = sortArrayFrom; i < newList.size(); i++) {
					ListItem file = (ListItem) newList.get(i);
					// Uppercases with the French locale. Initials outside 'A' to 'Z', such as
					// digits or accented capitals, fall into section 0. An empty name would throw
					// here.
					charCode = sectionCharToInt(file.getFullName().toUpperCase(Locale.FRENCH).charAt(0));

					hasBeenInserted = false;
					leftSection = charCode + 1;
					// Looks for the nearest later section that already exists; the item belongs
					// just before that section's start.
					while (leftSection < allSectionsPositions.length) {
						if (allSectionsPositions[leftSection] == -1) {
							leftSection++;
						} else {
							// Move the item to the start of the next
							// existing section after its own.
							newList.remove(i);
							// Removing at i and inserting earlier leaves the next element at i +
							// 1, so the loop moves on to the next unplaced item. Example: Apple,
							// Axe and Cat give A at 0 and C at 2; Bob at 3 moves to 2, B starts at
							// 2, and C shifts to 3.
							newList.add(allSectionsPositions[leftSection], file);

							// A new section starts where the item landed. Its slot lies below
							// leftSection, so the shift loop leaves it unchanged.
							if (allSectionsPositions[charCode] == -1) {
								// Add it to section if it has just been
								// created
								rightSection = leftSection;
								allSectionsPositions[charCode] = allSectionsPositions[rightSection];
								totalNbVisibleSections++;
							}
							// Shift all existing section positions >= leftSection
							for (rightSection = leftSection; rightSection < allSectionsPositions.length; rightSection++) {
								if (allSectionsPositions[rightSection] != -1) {
									allSectionsPositions[rightSection] += 1;
								}
							}
							hasBeenInserted = true;
							break;
						}
					}

					// No later section exists, so the item already sits at the end of its own
					// section, or starts that section at i.
					if (hasBeenInserted == false) {
						// Add it to the end if there is not existing section
						// superior to it
						if (allSectionsPositions[charCode] == -1) {
							allSectionsPositions[charCode] = i;
							totalNbVisibleSections++;
						}
					}
				}

			}

			// Turns item indexes into list positions by adding the headers before each one; A at
			// 0, B at 2 and C at 3 become positions 0, 3 and 5.
			currentSection = 0;
			for (int i = 0; i < allSectionsPositions.length; i++) {
				// If section exists, add it to actual list
				// Put the number of sections in order to offset the real sections index
				if (allSectionsPositions[i] != -1) {
					theSectionsString = theSectionsString + sectionIntToChar(i);
					theSectionsPositions.add(allSectionsPositions[i] + currentSection);
					currentSection++;
				}
			}

			if (totalNbVisibleSections >= Consts.BROWSE_INDEXER_SECTIONS_THRESHOLD) {
				theSectionsEnabled = true;
			}
		}
		// The letters, positions, flag and data are replaced together under the adapter's lock
		// before listeners are notified.
		synchronized(this) {
			this.sectionsString = theSectionsString;
			this.sectionsPositions = theSectionsPositions;
			this.sectionsEnabled = theSectionsEnabled;
			mListAdapter.setArray(newList);
			notifyDataSetChanged();
		}

		return newList;
	}

	public String getSections() {
		return (sectionsEnabled) ? sectionsString : "";
	}

	/**
	 * More items can be fetched while the wrapped count is below the folder total held by the
	 * Model.
	 */
	public boolean isThereMoreFilesAvailable() {
		return mListAdapter.getCount() < Model.getInstance().currentFolderTotalElements;
	}

	public int getSectionSize(int numSection) {
		if (sectionsEnabled == false) {
			return 0;
		}

		// Gives the item count between this header and the next, or up to getCount() for the last
		// header. With headers at [0,3,5] and 7 rows, section 0 has 2 items and section 2 has 1.
		return (numSection == sectionsPositions.size() - 1) ? (getCount() - getPositionForSection(numSection) - 1)
				: (getPositionForSection(numSection + 1) - getPositionForSection(numSection) - 1);
	}

	public int getPositionForSection(int numSection) {
		// Returns 0 when sections are off or numSection is past the end.
		return (sectionsEnabled && numSection < sectionsPositions.size()) ? sectionsPositions.get(numSection) : 0;
	}

	/**
	 * Finds the last header at or before position. A position before the first header gives -1, as
	 * does having sections off.
	 */
	public int getSectionForPosition(int position) {
		if (sectionsEnabled) {
			for (int i = 0; i < sectionsPositions.size(); i++) {
				if (sectionsPositions.get(i) > position) {
					return i - 1;
				}
			}
			return sectionsPositions.size() - 1;
		} else {
			return -1;
		}
	}

	private static String sectionIntToChar(int section) {
		// 3 becomes 'C', and 0 becomes the non-alphabetic initial.
		char s = section == 0 ? Consts.NON_ALPHABETIC_INITIAL : (char) (firstSection + section - 1);
		return "" + s;
	}

	private static int sectionCharToInt(char section) {
		// 'C' gives 3; any other character, including lowercase letters, gives 0.
		return section >= firstSection && section <= lastSection ? section - firstSection + 1 : 0;
	}

}
