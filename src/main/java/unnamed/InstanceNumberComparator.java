/*
 * Orders DICOM objects by ascending instance number. When an object has no instance number, a
 * number taken from the last dot-separated part of its SOP Instance UID is used instead.
 */
package unnamed;

import java.util.Comparator;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

class InstanceNumberComparator implements Comparator{
	final SortContext owner;

	InstanceNumberComparator(final SortContext sortcontext) {
		owner = sortcontext;
	}

	public int compareInstanceNumbers(DicomObject dataset1, DicomObject dataset2)
	{
		String instanceNumber = dataset1.getString(Tag.InstanceNumber);
		String instanceNumber2 = dataset2.getString(Tag.InstanceNumber);

		dataset2.getString(Tag.SOPInstanceUID);
		int number1, number2;
		if(instanceNumber == null)
			number1 = parseFileNumber(dataset1.getString(Tag.SOPInstanceUID));
		else
			number1 = Integer.parseInt(dataset1.getString(Tag.InstanceNumber));
		
		if(instanceNumber2 == null)
			number2 = parseFileNumber(dataset2.getString(Tag.SOPInstanceUID));
		else
			number2 = Integer.parseInt(dataset2.getString(Tag.InstanceNumber));
			
		// Subtraction gives ascending order; for example, 3 and 10 return -7.
		return (number1-number2);
	}

	/**
	 * Takes the text after the last dot and cuts a part longer than eight characters to its last
	 * six, so "123456789" gives 456789. Text that cannot be parsed returns -1.
	 */
	private int parseFileNumber(String uid) {
		int badValue = -1;
		try{
			String tmp = uid.substring(uid.lastIndexOf(".")+1);
			if(tmp.length() > 8){
				tmp = tmp.substring(tmp.length()-6);
				
			}
			return Integer.parseInt(tmp);
		}catch(NumberFormatException nfe){
			nfe.printStackTrace();
		}
			return badValue;
	}

	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareInstanceNumbers((DicomObject)obj, (DicomObject)obj1);
	}
}
