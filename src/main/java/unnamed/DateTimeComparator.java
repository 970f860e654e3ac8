package unnamed;

import java.util.Comparator;

class DateTimeComparator implements Comparator{
	final SortContext owner;

	DateTimeComparator(final SortContext sortcontext) {
		owner = sortcontext;
	}

	/**
	 * Descending string order on one tag, with ties broken by a second tag, also descending. A
	 * missing first value throws; a missing second one sorts last.
	 */
	public int compareEntries(StudyRecord entry1, StudyRecord entry2)
	{
		String tmp1 = entry1.getDataset().getString(524320);
		String tmp2 = entry2.getDataset().getString(524320);

		int result = tmp2.compareTo(tmp1);

		if(result != 0){
			return result;
		}
		else{

			String time1 = entry1.getDataset().getString(524336);
			String time2 = entry2.getDataset().getString(524336);
			return (time2 == null ? "" : time2).compareTo(time1 == null ? "" : time1);
		}

	}

	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareEntries((StudyRecord)obj, (StudyRecord)obj1);
	}
}
