package unnamed;

import java.util.Comparator;

import org.dcm4che2.data.Tag;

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
		String date1 = entry1.getDataset().getString(Tag.StudyDate);
		String date2 = entry2.getDataset().getString(Tag.StudyDate);

		int result = date2.compareTo(date1);

		if(result != 0){
			return result;
		}
		else{

			String time1 = entry1.getDataset().getString(Tag.StudyTime);
			String time2 = entry2.getDataset().getString(Tag.StudyTime);
			return (time2 == null ? "" : time2).compareTo(time1 == null ? "" : time1);
		}

	}

	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareEntries((StudyRecord)obj, (StudyRecord)obj1);
	}
}
