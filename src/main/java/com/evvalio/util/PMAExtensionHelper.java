package com.evvalio.util;

import com.evvalio.pma.card.SoftCard;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Helper methods for PMA extension classes
 * 
 */
public class PMAExtensionHelper {

	/**
	 * Get the "MSA Update ISIN" value of the Soft Card belonging to the given ISIN.
	 * 
	 * @param isin
	 *            code of the ISIN. The first two characters are removed
	 *            before matching against the Soft Card's textual name.
	 * @param uow
	 *            Actual Unit of Work instance.
	 * @return Value of the "MSA Update ISIN" element of the Soft Card belonging to
	 *         the given ISIN. Null if nothing was found for this ISIN or nothing
	 *         was populated in the BoM.
	 */
	public static String getSoftCardByIsin(String isin, UnitOfWork uow) {
		// Look up the Soft Card whose textual name matches the ISIN without
		// its first two characters
		ExpressionBuilder textualNameEx = new ExpressionBuilder();
		// An ISIN shorter than two characters throws StringIndexOutOfBoundsException here. For
		// example, "XX12345" is matched as "12345", ignoring case.
		Expression exp = textualNameEx.get("textualName").equalsIgnoreCase(isin.substring(2, isin.length()));
		ReadObjectQuery roq = new ReadObjectQuery();
		roq.setReferenceClass(SoftCard.class);
		roq.setSelectionCriteria(exp);
		// Returns the first matching Soft Card, or null when none matches.
		SoftCard sc = (SoftCard)uow.executeQuery(roq);
		if (sc == null) {
			return null;
		}
		// A missing element is treated like a missing card, and null is returned.
		DataStoreElement dse = sc.getBOM().getElement("MSA Update ISIN");
		if (dse == null) {
			return null;
		}
		else {
			return dse.getValue().toString();
		}
	}

}
