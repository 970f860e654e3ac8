/*
 * Carries one record of imaging-header values as a mutable JavaBean-style holder: five int
 * counters, two double timing values and a long run of String fields, each with a plain getter and
 * setter pair. No method reads another field, computes, parses or validates, so every value comes
 * out exactly as it was last put in. Values that were never set stay at the Java defaults of 0,
 * 0.0 or null. Numeric-looking values such as rows, bitsStored or rescaleSlope are held as text,
 * so any arithmetic on them needs parsing by the caller. The class declares no constructor, so
 * only the implicit no-argument one exists, and an instance is filled field by field after
 * creation.
 */
package net.jalmevel.domain;

/**
 * The class overrides neither equals, hashCode nor toString, so the Object defaults apply: two
 * instances holding identical values are not equal under equals, and printing one gives the class
 * name and a hash, not its contents.
 */
public class NDTO_Dicom {
	/**
	 * The fields have package access, so code in net.jalmevel.domain can read and write them
	 * directly without the accessors below. Any check later added to a setter does not cover those
	 * direct writes.
	 */
	int numberOfImagesPerSeries;
	int numberOfSeriesPerStudy;
	int numberOfStudies;
	/**
	 * This count is stored on its own and is never derived from the two fields above it: with 10
	 * images per series and 3 series per study set, it still reads 0 until 30 is set explicitly.
	 */
	int numberOfImagesPerStudy;
	/**
	 * This int is independent of the String instanceNumber below, so setInstanceSeq(5) leaves
	 * getInstanceNumber() returning null, and neither is checked against the other.
	 */
	int instanceSeq;
	String compression;
	/**
	 * The two compression slots are unlinked: setCompression does not copy the earlier value into
	 * compressionOriginal, so keeping the earlier value requires setting compressionOriginal
	 * before compression is overwritten.
	 */
	String compressionOriginal;
    /**
     * The underscore in these three identifier names carries into the accessor names, so JavaBeans
     * introspection reports the properties as series_iuid, sop_iuid and study_iuid;
     * NDTO_DicomExtra declares the same three names.
     */
    String series_iuid;
    String sop_iuid;
    String study_iuid;
    String rawStudyId;
	String seriesNumber;
    String instanceNumber;
    String sliceLocation;
    String modality;
    String studyDescription;
    String seriesDescription;
    String transferSyntaxUID;
    String acquisitionDate;
    String acquisitionTime;
    String manufacturer;
    String institutionalDepartmentName;
    String performingPhysiciansName;
    String manufacturersModelName;
    String derivationDescription;
    String scanOptions;
    String sliceThickness;
    /**
     * Because the field name begins with two capitals, Introspector.decapitalize leaves the
     * property name derived from getKVP as KVP, matching this field exactly.
     */
    String KVP;
    String dataCollectionDiameter;
    String protocolName;
    String reconstructionDiameter;
    String gantry_DetectorTilt;
    String tableHeight;
    /**
     * Unlike KVP, this field begins with one capital, so the property name derived from
     * getRotationDirection is rotationDirection and differs in case from the field; binders that
     * match by field name and those that match by accessor see different names.
     */
    String RotationDirection;
    String exposureTime;
    String smallestImagePixelValue;
    String largestImagePixelValue;
    String bodyPartExamined;
    String imageType;
    /**
     * Kept as whatever text was supplied; nothing converts it to a number, so age comparisons need
     * parsing outside this class.
     */
    String patientsAge;
    String patientsSex;
    /**
     * Date and time are two separate strings with no combined value; their accessors sit near the
     * end of the class, apart from the other fields.
     */
    String studyDate;
    String studyTime;    
    String institutionName;
    String referringPhysiciansName;
    String patientOrientation;
    /**
     * Position and orientation each stay as one String holding the whole supplied text; no
     * splitting into components is done here.
     */
    String imagePositionPatient;
    String imageOrientationPatient;
    String patientPosition;
    String spacingBetweenSlices;
    String distanceSourcetoDetector;
    String distanceSourcetoPatient;
    String xrayTubeCurrent;
    String exposure;
    String filterType;
    String generatorPower;
    String focalSpots;
    String convolutionKernel;
    String revolutionTime;
    String singleCollimationWidth;
    String totalCollimationWidth;
    String samplesperPixel;
    String photometricInterpretation;
    /**
     * Rows and columns are text, so a caller needing 512 must run Integer.parseInt on "512"; a
     * null value makes parseInt throw NumberFormatException.
     */
    String rows;
    String columns;
    String pixelSpacing;
    String bitsAllocated;
    String bitsStored;
    String highBit;
    String pixelRepresentation;
    String pixelPaddingValue;
    String windowCenter;
    String windowWidth;
    /**
     * Slope and intercept are only stored; nothing here rescales pixel values, so the linear
     * result, for example 1000 times 1 plus -1024 giving -24, exists only where a caller computes
     * it.
     */
    String rescaleIntercept;
    String rescaleSlope;
    String rescaleType;
    String sopClass;
    String conversionType;
    String laterality;
    String imageLaterality;
    String frameLaterality;
    String unspecifiedLateralityLensSequence;
    String measurementLaterality;
    String specificCharacterSet;
    String frameOfReferenceUID;
    String positionReferenceIndicator;
    String fileMetaInformationVersion;
    /**
     * The media storage UIDs are separate from sop_iuid and sopClass above; setting one never
     * updates the other, so both stay equal only if both are set.
     */
    String mediaStorageSOPClassUID;
    String mediaStorageSOPInstanceUID;
    String implementationClassUID;
    String overlayBitsAllocated;
    String imagerPixelSpacing;
    /**
     * These two are the only fractional fields; their 0.0 default cannot be told apart from an
     * explicit zero.
     */
    double frameTime;
    double frameDelay;
    
    
    
	/**
	 * Returns 0 when the count was never set, the same result as an explicit zero.
	 */
	public int getNumberOfImagesPerSeries() {
		return numberOfImagesPerSeries;
	}

	/**
	 * Like every setter here, it stores the argument as given with no range check, so a negative
	 * count such as -1 is kept and returned unchanged.
	 */
	public void setNumberOfImagesPerSeries(int numberOfImagesPerSeries) {
		this.numberOfImagesPerSeries = numberOfImagesPerSeries;
	}

	public int getNumberOfSeriesPerStudy() {
		return numberOfSeriesPerStudy;
	}

	public void setNumberOfSeriesPerStudy(int numberOfSeriesPerStudy) {
		this.numberOfSeriesPerStudy = numberOfSeriesPerStudy;
	}

	public int getNumberOfStudies() {
		return numberOfStudies;
	}

	public void setNumberOfStudies(int numberOfStudies) {
		this.numberOfStudies = numberOfStudies;
	}

	public int getNumberOfImagesPerStudy() {
		return numberOfImagesPerStudy;
	}

	public void setNumberOfImagesPerStudy(int numberOfImagesPerStudy) {
		this.numberOfImagesPerStudy = numberOfImagesPerStudy;
	}

	public int getInstanceSeq() {
		return instanceSeq;
	}

	public void setInstanceSeq(int instanceSeq) {
		this.instanceSeq = instanceSeq;
	}

	public String getCompression() {
		return compression;
	}

	/**
	 * Any String is accepted, including null, which clears the value; nothing compares it with
	 * compressionOriginal.
	 */
	public void setCompression(String compression) {
		this.compression = compression;
	}

	public String getCompressionOriginal() {
		return compressionOriginal;
	}

	public void setCompressionOriginal(String compressionOriginal) {
		this.compressionOriginal = compressionOriginal;
	}

	/**
	 * The getter name keeps the underscore, so bean-based mappers bind to series_iuid rather than
	 * seriesIuid.
	 */
	public String getSeries_iuid() {
		return series_iuid;
	}

	public void setSeries_iuid(String series_iuid) {
		this.series_iuid = series_iuid;
	}

	public String getSop_iuid() {
		return sop_iuid;
	}

	public void setSop_iuid(String sop_iuid) {
		this.sop_iuid = sop_iuid;
	}

	public String getStudy_iuid() {
		return study_iuid;
	}

	public void setStudy_iuid(String study_iuid) {
		this.study_iuid = study_iuid;
	}

	public String getSeriesNumber() {
		return seriesNumber;
	}

	public void setSeriesNumber(String seriesNumber) {
		this.seriesNumber = seriesNumber;
	}

	public String getInstanceNumber() {
		return instanceNumber;
	}

	public void setInstanceNumber(String instanceNumber) {
		this.instanceNumber = instanceNumber;
	}

	public String getSliceLocation() {
		return sliceLocation;
	}

	public void setSliceLocation(String sliceLocation) {
		this.sliceLocation = sliceLocation;
	}

	public String getModality() {
		return modality;
	}

	public void setModality(String modality) {
		this.modality = modality;
	}

	public String getStudyDescription() {
		return studyDescription;
	}

	public void setStudyDescription(String studyDescription) {
		this.studyDescription = studyDescription;
	}

	public String getSeriesDescription() {
		return seriesDescription;
	}

	public void setSeriesDescription(String seriesDescription) {
		this.seriesDescription = seriesDescription;
	}

	public String getTransferSyntaxUID() {
		return transferSyntaxUID;
	}

	public void setTransferSyntaxUID(String transferSyntaxUID) {
		this.transferSyntaxUID = transferSyntaxUID;
	}

	public String getAcquisitionDate() {
		return acquisitionDate;
	}

	public void setAcquisitionDate(String acquisitionDate) {
		this.acquisitionDate = acquisitionDate;
	}

	public String getAcquisitionTime() {
		return acquisitionTime;
	}

	public void setAcquisitionTime(String acquisitionTime) {
		this.acquisitionTime = acquisitionTime;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getInstitutionalDepartmentName() {
		return institutionalDepartmentName;
	}

	public void setInstitutionalDepartmentName(String institutionalDepartmentName) {
		this.institutionalDepartmentName = institutionalDepartmentName;
	}

	public String getPerformingPhysiciansName() {
		return performingPhysiciansName;
	}

	public void setPerformingPhysiciansName(String performingPhysiciansName) {
		this.performingPhysiciansName = performingPhysiciansName;
	}

	public String getManufacturersModelName() {
		return manufacturersModelName;
	}

	public void setManufacturersModelName(String manufacturersModelName) {
		this.manufacturersModelName = manufacturersModelName;
	}

	public String getDerivationDescription() {
		return derivationDescription;
	}

	public void setDerivationDescription(String derivationDescription) {
		this.derivationDescription = derivationDescription;
	}

	public String getScanOptions() {
		return scanOptions;
	}

	public void setScanOptions(String scanOptions) {
		this.scanOptions = scanOptions;
	}

	public String getSliceThickness() {
		return sliceThickness;
	}

	public void setSliceThickness(String sliceThickness) {
		this.sliceThickness = sliceThickness;
	}

	/**
	 * The getter name follows the all-capital field, so the derived property stays KVP.
	 */
	public String getKVP() {
		return KVP;
	}

	/**
	 * The parameter kVP differs from the field KVP only in case, and Java identifiers are
	 * case-sensitive, so the plain assignment writes the field without needing this.
	 */
	public void setKVP(String kVP) {
		KVP = kVP;
	}

	public String getDataCollectionDiameter() {
		return dataCollectionDiameter;
	}

	public void setDataCollectionDiameter(String dataCollectionDiameter) {
		this.dataCollectionDiameter = dataCollectionDiameter;
	}

	public String getProtocolName() {
		return protocolName;
	}

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	public String getReconstructionDiameter() {
		return reconstructionDiameter;
	}

	public void setReconstructionDiameter(String reconstructionDiameter) {
		this.reconstructionDiameter = reconstructionDiameter;
	}

	public String getGantry_DetectorTilt() {
		return gantry_DetectorTilt;
	}

	public void setGantry_DetectorTilt(String gantry_DetectorTilt) {
		this.gantry_DetectorTilt = gantry_DetectorTilt;
	}

	public String getTableHeight() {
		return tableHeight;
	}

	public void setTableHeight(String tableHeight) {
		this.tableHeight = tableHeight;
	}

	/**
	 * Returns the capitalised field, exposed under the lower-case property name rotationDirection.
	 */
	public String getRotationDirection() {
		return RotationDirection;
	}

	/**
	 * As with setKVP, the parameter differs from the field only in its first letter, so the
	 * assignment without this still reaches the field.
	 */
	public void setRotationDirection(String rotationDirection) {
		RotationDirection = rotationDirection;
	}

	public String getExposureTime() {
		return exposureTime;
	}

	public void setExposureTime(String exposureTime) {
		this.exposureTime = exposureTime;
	}

	public String getSmallestImagePixelValue() {
		return smallestImagePixelValue;
	}

	public void setSmallestImagePixelValue(String smallestImagePixelValue) {
		this.smallestImagePixelValue = smallestImagePixelValue;
	}

	public String getLargestImagePixelValue() {
		return largestImagePixelValue;
	}

	public void setLargestImagePixelValue(String largestImagePixelValue) {
		this.largestImagePixelValue = largestImagePixelValue;
	}

	public String getBodyPartExamined() {
		return bodyPartExamined;
	}

	public void setBodyPartExamined(String bodyPartExamined) {
		this.bodyPartExamined = bodyPartExamined;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public String getPatientsAge() {
		return patientsAge;
	}

	public void setPatientsAge(String patientsAge) {
		this.patientsAge = patientsAge;
	}

	public String getPatientsSex() {
		return patientsSex;
	}

	public void setPatientsSex(String patientsSex) {
		this.patientsSex = patientsSex;
	}

	public String getInstitutionName() {
		return institutionName;
	}

	public void setInstitutionName(String institutionName) {
		this.institutionName = institutionName;
	}

	public String getReferringPhysiciansName() {
		return referringPhysiciansName;
	}

	public void setReferringPhysiciansName(String referringPhysiciansName) {
		this.referringPhysiciansName = referringPhysiciansName;
	}

	public String getPatientOrientation() {
		return patientOrientation;
	}

	public void setPatientOrientation(String patientOrientation) {
		this.patientOrientation = patientOrientation;
	}

	public String getImagePositionPatient() {
		return imagePositionPatient;
	}

	public void setImagePositionPatient(String imagePositionPatient) {
		this.imagePositionPatient = imagePositionPatient;
	}

	public String getImageOrientationPatient() {
		return imageOrientationPatient;
	}

	public void setImageOrientationPatient(String imageOrientationPatient) {
		this.imageOrientationPatient = imageOrientationPatient;
	}

	public String getPatientPosition() {
		return patientPosition;
	}

	public void setPatientPosition(String patientPosition) {
		this.patientPosition = patientPosition;
	}

	public String getSpacingBetweenSlices() {
		return spacingBetweenSlices;
	}

	public void setSpacingBetweenSlices(String spacingBetweenSlices) {
		this.spacingBetweenSlices = spacingBetweenSlices;
	}

	public String getDistanceSourcetoDetector() {
		return distanceSourcetoDetector;
	}

	public void setDistanceSourcetoDetector(String distanceSourcetoDetector) {
		this.distanceSourcetoDetector = distanceSourcetoDetector;
	}

	public String getDistanceSourcetoPatient() {
		return distanceSourcetoPatient;
	}

	public void setDistanceSourcetoPatient(String distanceSourcetoPatient) {
		this.distanceSourcetoPatient = distanceSourcetoPatient;
	}

	public String getXrayTubeCurrent() {
		return xrayTubeCurrent;
	}

	public void setXrayTubeCurrent(String xrayTubeCurrent) {
		this.xrayTubeCurrent = xrayTubeCurrent;
	}

	public String getExposure() {
		return exposure;
	}

	public void setExposure(String exposure) {
		this.exposure = exposure;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getGeneratorPower() {
		return generatorPower;
	}

	public void setGeneratorPower(String generatorPower) {
		this.generatorPower = generatorPower;
	}

	public String getFocalSpots() {
		return focalSpots;
	}

	public void setFocalSpots(String focalSpots) {
		this.focalSpots = focalSpots;
	}

	public String getConvolutionKernel() {
		return convolutionKernel;
	}

	public void setConvolutionKernel(String convolutionKernel) {
		this.convolutionKernel = convolutionKernel;
	}

	public String getRevolutionTime() {
		return revolutionTime;
	}

	public void setRevolutionTime(String revolutionTime) {
		this.revolutionTime = revolutionTime;
	}

	public String getSingleCollimationWidth() {
		return singleCollimationWidth;
	}

	public void setSingleCollimationWidth(String singleCollimationWidth) {
		this.singleCollimationWidth = singleCollimationWidth;
	}

	public String getTotalCollimationWidth() {
		return totalCollimationWidth;
	}

	public void setTotalCollimationWidth(String totalCollimationWidth) {
		this.totalCollimationWidth = totalCollimationWidth;
	}

	public String getSamplesperPixel() {
		return samplesperPixel;
	}

	public void setSamplesperPixel(String samplesperPixel) {
		this.samplesperPixel = samplesperPixel;
	}

	public String getPhotometricInterpretation() {
		return photometricInterpretation;
	}

	public void setPhotometricInterpretation(String photometricInterpretation) {
		this.photometricInterpretation = photometricInterpretation;
	}

	/**
	 * Returns the raw text, or null when unset; no conversion to int happens here.
	 */
	public String getRows() {
		return rows;
	}

	/**
	 * No format check is made, so a value such as "abc" is stored and only fails when a caller
	 * parses it.
	 */
	public void setRows(String rows) {
		this.rows = rows;
	}

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

	public String getPixelSpacing() {
		return pixelSpacing;
	}

	public void setPixelSpacing(String pixelSpacing) {
		this.pixelSpacing = pixelSpacing;
	}

	/**
	 * Bit counts are text, so comparing them as strings misleads: "16".compareTo("8") is negative
	 * because '1' sorts before '8', even though 16 is larger than 8.
	 */
	public String getBitsAllocated() {
		return bitsAllocated;
	}

	public void setBitsAllocated(String bitsAllocated) {
		this.bitsAllocated = bitsAllocated;
	}

	public String getBitsStored() {
		return bitsStored;
	}

	public void setBitsStored(String bitsStored) {
		this.bitsStored = bitsStored;
	}

	public String getHighBit() {
		return highBit;
	}

	public void setHighBit(String highBit) {
		this.highBit = highBit;
	}

	public String getPixelRepresentation() {
		return pixelRepresentation;
	}

	public void setPixelRepresentation(String pixelRepresentation) {
		this.pixelRepresentation = pixelRepresentation;
	}

	public String getPixelPaddingValue() {
		return pixelPaddingValue;
	}

	public void setPixelPaddingValue(String pixelPaddingValue) {
		this.pixelPaddingValue = pixelPaddingValue;
	}

	/**
	 * Window centre and width are separate strings; nothing here checks that both are set
	 * together.
	 */
	public String getWindowCenter() {
		return windowCenter;
	}

	public void setWindowCenter(String windowCenter) {
		this.windowCenter = windowCenter;
	}

	public String getWindowWidth() {
		return windowWidth;
	}

	public void setWindowWidth(String windowWidth) {
		this.windowWidth = windowWidth;
	}

	/**
	 * Returns the stored text unparsed; a caller applying it must parse it, for example with
	 * Double.parseDouble.
	 */
	public String getRescaleIntercept() {
		return rescaleIntercept;
	}

	public void setRescaleIntercept(String rescaleIntercept) {
		this.rescaleIntercept = rescaleIntercept;
	}

	public String getRescaleSlope() {
		return rescaleSlope;
	}

	public void setRescaleSlope(String rescaleSlope) {
		this.rescaleSlope = rescaleSlope;
	}

	public String getRescaleType() {
		return rescaleType;
	}

	public void setRescaleType(String rescaleType) {
		this.rescaleType = rescaleType;
	}

	public String getSopClass() {
		return sopClass;
	}

	public void setSopClass(String sopClass) {
		this.sopClass = sopClass;
	}

	public String getConversionType() {
		return conversionType;
	}

	public void setConversionType(String conversionType) {
		this.conversionType = conversionType;
	}

	/**
	 * The laterality fields are independent, so setting laterality leaves imageLaterality,
	 * frameLaterality and measurementLaterality at null.
	 */
	public String getLaterality() {
		return laterality;
	}

	public void setLaterality(String laterality) {
		this.laterality = laterality;
	}

	public String getImageLaterality() {
		return imageLaterality;
	}

	public void setImageLaterality(String imageLaterality) {
		this.imageLaterality = imageLaterality;
	}

	public String getFrameLaterality() {
		return frameLaterality;
	}

	public void setFrameLaterality(String frameLaterality) {
		this.frameLaterality = frameLaterality;
	}

	public String getUnspecifiedLateralityLensSequence() {
		return unspecifiedLateralityLensSequence;
	}

	public void setUnspecifiedLateralityLensSequence(String unspecifiedLateralityLensSequence) {
		this.unspecifiedLateralityLensSequence = unspecifiedLateralityLensSequence;
	}

	public String getMeasurementLaterality() {
		return measurementLaterality;
	}

	public void setMeasurementLaterality(String measurementLaterality) {
		this.measurementLaterality = measurementLaterality;
	}

	public String getSpecificCharacterSet() {
		return specificCharacterSet;
	}

	public void setSpecificCharacterSet(String specificCharacterSet) {
		this.specificCharacterSet = specificCharacterSet;
	}

	public String getFrameOfReferenceUID() {
		return frameOfReferenceUID;
	}

	public void setFrameOfReferenceUID(String frameOfReferenceUID) {
		this.frameOfReferenceUID = frameOfReferenceUID;
	}

	public String getPositionReferenceIndicator() {
		return positionReferenceIndicator;
	}

	public void setPositionReferenceIndicator(String positionReferenceIndicator) {
		this.positionReferenceIndicator = positionReferenceIndicator;
	}

	public String getFileMetaInformationVersion() {
		return fileMetaInformationVersion;
	}

	public void setFileMetaInformationVersion(String fileMetaInformationVersion) {
		this.fileMetaInformationVersion = fileMetaInformationVersion;
	}

	public String getMediaStorageSOPClassUID() {
		return mediaStorageSOPClassUID;
	}

	public void setMediaStorageSOPClassUID(String mediaStorageSOPClassUID) {
		this.mediaStorageSOPClassUID = mediaStorageSOPClassUID;
	}

	/**
	 * Read apart from getSop_iuid; the two values may differ because nothing keeps them in step.
	 */
	public String getMediaStorageSOPInstanceUID() {
		return mediaStorageSOPInstanceUID;
	}

	public void setMediaStorageSOPInstanceUID(String mediaStorageSOPInstanceUID) {
		this.mediaStorageSOPInstanceUID = mediaStorageSOPInstanceUID;
	}

	public String getImplementationClassUID() {
		return implementationClassUID;
	}

	public void setImplementationClassUID(String implementationClassUID) {
		this.implementationClassUID = implementationClassUID;
	}

	public String getOverlayBitsAllocated() {
		return overlayBitsAllocated;
	}

	public void setOverlayBitsAllocated(String overlayBitsAllocated) {
		this.overlayBitsAllocated = overlayBitsAllocated;
	}

	public String getImagerPixelSpacing() {
		return imagerPixelSpacing;
	}

	public void setImagerPixelSpacing(String imagerPixelSpacing) {
		this.imagerPixelSpacing = imagerPixelSpacing;
	}

	/**
	 * Returns the study date text exactly as set; no date parsing or format check is applied.
	 */
	public String getStudyDate() {
		return studyDate;
	}

	public void setStudyDate(String studyDate) {
		this.studyDate = studyDate;
	}

	public String getStudyTime() {
		return studyTime;
	}

	public void setStudyTime(String studyTime) {
		this.studyTime = studyTime;
	}
	
	/**
	 * The raw study id is stored apart from study_iuid and is never compared with it.
	 */
	public String getRawStudyId() {
		return rawStudyId;
	}

	public void setRawStudyId(String rawStudyId) {
		this.rawStudyId = rawStudyId;
	}

	/**
	 * Returns 0.0 when the frame time was never set.
	 */
	public double getFrameTime() {
		return frameTime;
	}

	/**
	 * Any double is accepted, including negative values and NaN, and is returned unchanged.
	 */
	public void setFrameTime(double frameTime) {
		this.frameTime = frameTime;
	}

	public double getFrameDelay() {
		return frameDelay;
	}

	/**
	 * Like setFrameTime, it stores the value with no check, so frameDelay keeps any double it is
	 * given.
	 */
	public void setFrameDelay(double frameDelay) {
		this.frameDelay = frameDelay;
	}
}
