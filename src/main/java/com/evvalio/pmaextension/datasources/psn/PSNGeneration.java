/*
 * Chooses the next PAN Sequence Number for a PAN. execute finds the data context from the scope
 * and ID inputs and loads the soft cards that SoftCard.locateByPAN returns. It takes the highest
 * numeric PSN among those cards plus one and writes that to o_psn as two digits. Cards found
 * without a PSN are then given that same value.
 */
package com.evvalio.pmaextension.datasources.psn;

import com.evvalio.pma.card.SoftCard;
import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.pma.multiissuer.DataContext;
import com.evvalio.pma.multiissuer.DataContextNotFoundException;
import com.evvalio.pma.multiissuer.WorkflowContext;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * The PAN Sequence Number (PSN) is used to distinguish between cards that have
 * the same PAN. Values can range from 00 to 99.
 * 'General function', for generating PANSequenceNumber key attribute.
 */
public class PSNGeneration extends BasicDataSource
{
   /**
   * Constructor.
   */
	public PSNGeneration(String name) throws DataSourceConfigurationException
	{
		super(name);
	}
	
	/**
	 * Generate PSN.
	 */
	public class generatePANSequenceNumber implements BasicDataSource.IDataFunction
	{
	    // Data Function Interface
	    public static final String version = "1.0";
	    public static final String description = "Generate a PAN Sequence Number";
	    /**
	     * The i_ fields must be set before execute runs. o_psn is assigned only once a value has
	     * been chosen.
	     */
	    public String i_dataContextScope = null;
	    public String i_dataContextID = null;
	    public String i_pan = null;
	    public String o_psn = null;
	
	    public void execute(UnitOfWork uow) throws DataCollectionException
	    {
	      try {
	        // PANs shorter than 13 characters are rejected before any lookup. Only the length is
	        // checked, not whether the characters are digits.
	        if (i_pan.length()>=13) {
		        DataContext datacontext = DataContext.locate(uow, Scope.locate(uow, i_dataContextScope), i_dataContextID);
		        WorkflowContext workflowContext = new WorkflowContext(datacontext);
		        Vector softcards = SoftCard.locateByPAN(workflowContext, i_pan);
		        ArrayList al = new ArrayList();
		
		        if (softcards.size()>0) {
		          for (int i=0; i<softcards.size(); i++) {
		            String psn = ((SoftCard)softcards.elementAt(i)).getPANSequenceNumber();
		
		            if (psn != null) {
		              // Stored PSNs are parsed as decimal integers, so "07" and "7" count as the
		              // same number. Cards without a PSN are skipped here.
		              al.add(new Integer(psn));
		            } // if
		          } // for
		        } // if
		
		        if (al.size()>0) {
		          Collections.sort(al);
		          // After sorting, the last element is the largest PSN in use. For example, stored
		          // 00, 03 and 07 give 7 + 1 = 8.
		          int psn = Integer.parseInt(al.get(al.size()-1).toString()) + 1;
		
		          if (psn>99) {
		            throw new DataCollectionException("Only PAN Sequence Numbers 00 - 99 are valid! ");
		
		          } else {
		            // Prefixing a zero and keeping the last two characters pads to two digits: 8
		            // becomes "08" and stays "08", while 42 becomes "042" and is cut to "42".
		            String padded = "0" + Integer.toString(psn);
		            o_psn = padded.substring(padded.length() - 2, padded.length());
		          } // if..else
		        } else {
		          // Numbering starts at 00 when no card, or no card with a PSN, exists for the
		          // PAN.
		          o_psn = "00";
		        } // if..else
		
		        if (softcards.size()>0) {
		          for (int i=0; i<softcards.size(); i++) {
		            String psn = ((SoftCard)softcards.elementAt(i)).getPANSequenceNumber();
		
		            // Every card still lacking a PSN receives the same o_psn, so two such cards
		            // end up with equal numbers.
		            if (psn == null) {
		              ((SoftCard)softcards.elementAt(i)).setPANSequenceNumber(o_psn);
		            } // if
		          } //for
		        } //if
		      } else {
		        throw new DataCollectionException("Pan too short (less than 13 digits)");
		      } //if..else
		    } catch(ScopeNotFoundException e) {
		      throw new DataCollectionException(i_dataContextScope.concat(" Not Found: ") + e);
		    } catch(DataContextNotFoundException e) {
		      throw new DataCollectionException(i_dataContextID.concat(" Not Found: ") + e);
		    } //try..catch
		  } //execute
   }
}
