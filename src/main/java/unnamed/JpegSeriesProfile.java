package unnamed;

import org.dcm4che2.data.Tag;
import org.dcm4che2.media.StdGenJPEGApplicationProfile;

/**
 * A JPEG application profile that uses its own set of series keys.
 */
public class JpegSeriesProfile extends StdGenJPEGApplicationProfile{
	
    /**
     * Passed to setSeriesKeys in the constructor in place of the profile's default series keys.
     */
    final static private int[] seriesKeys = {
    Tag.SpecificCharacterSet,
    Tag.Modality,
    Tag.InstitutionName,
    Tag.InstitutionAddress,
    Tag.PerformingPhysicianName,
    Tag.SeriesInstanceUID,
    Tag.SeriesNumber,
    Tag.PatientID,
    Tag.SeriesDescription};
	
	public JpegSeriesProfile()
	{
		setSeriesKeys(seriesKeys);
	}

	
}
