/*
 * Turns PAN and application inputs into an ESPCardSetup record: execute copies the i_ fields into
 * the record, stamps it with the INITIAL status and the current time, derives a second tracking id
 * from the first, and sets the expiry to the last second of the expiry month through
 * getMonthendEndTime.
 */
package com.evvalio.pmaextension.datasources.misc;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.pma.request.emvscriptrequest.ESPCardSetup;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/***************************************************************************
 * 
 * Builds the PAN and application details of a card setup with the
 * status set to 'INITIAL' and logs them; nothing is persisted here.
 * 
 */
public class StorePANDetails extends BasicDataSource {

	private static final Logger log = Logger
			.getLogger(StorePANDetails.class);

	public final static String INITIAL_STATUS = "INITIAL";

	public StorePANDetails(String name) throws DataSourceConfigurationException {
		super(name);

		log.debug(" name :" + name);
	}

	public class StoreAppPANDetails implements IDataFunction {

		public static final String version = "1.0";
		public static final String description = "Store Application,PAN details";

		/**
		 * Input Parameters
		 */
		public String i_pan = null;
		public String i_psn = null;
		public String i_appType = null;
		public String i_appVersion = null;
		public String i_dataContextScope = null;
		public String i_dataContextID = null;
		public String i_TRACKINGID = null;
		public Date i_expiryDate;

		/**
		 * OutPut Parameters
		 */
		public String o_pan = "NA";

		public void execute(UnitOfWork uow) throws DataCollectionException {

			SessionManagerTx.getUnitOfWork();
			log.trace(" - storeAppPanDetails : execute()");

			if (log.isDebugEnabled()) {
				log.debug("i_psn: " + i_psn
						+ " i_appType: " + i_appType + " i_appVersion: "
						+ i_appVersion + " i_TRACKINGID :" + i_TRACKINGID);
			}

			ESPCardSetup cardSetup = new ESPCardSetup();

			cardSetup.setPan(i_pan);
			cardSetup.setPanSequenceNumber(i_psn);
			cardSetup.setApplicationType(i_appType);
			cardSetup.setApplicationVersion(i_appVersion);
			cardSetup.setStatus(INITIAL_STATUS);
			cardSetup.setDateCreated(new Timestamp(Calendar
					.getInstance().getTimeInMillis()));
			cardSetup.setAeTrackingId(i_TRACKINGID);
			// The second tracking id is the input id, an underscore and the current epoch
			// milliseconds, e.g. id "T7" at 12345 ms gives "T7_12345", and a null id gives the
			// text "null" before the underscore. This time is read separately from the creation
			// timestamp, so the two can differ by a few milliseconds.
			cardSetup.setEspTrackingId(i_TRACKINGID
					+ "_"
					+ (new Timestamp(Calendar.getInstance()
							.getTimeInMillis())).getTime());
			cardSetup.setExpiryDate(new Timestamp(
					getMonthendEndTime(i_expiryDate)));

			if (log.isDebugEnabled())
				log.debug("Card Setup dtls :" + cardSetup.toString());

		}

		/**
		 * @return last second of the month of the given date, or of the
		 *         current month if the date is null
		 */
		private long getMonthendEndTime(Date expiryDate) {
			Calendar cal = Calendar.getInstance();
			if (expiryDate != null) {
				cal.setTime(expiryDate);
			} else {
				cal.setTime(new Date());
			}
			// Moving one month forward and then to day 1 at midnight finds the start of the next
			// month without knowing month lengths, and December rolls into January of the next
			// year. Subtracting one second then gives the last second of the input month, e.g. any
			// day in February becomes February's final day at 23:59:59 in the default time zone.
			cal.add(Calendar.MONTH, 1);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
			cal.add(Calendar.SECOND, -1);
			log.debug("Month end date & end time :"
					+ new Date(cal.getTimeInMillis()).toString());
			return cal.getTimeInMillis();
		}

	}
}
