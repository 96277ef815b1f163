/*
 * Persistent EclipseLink entity for a creation destination that maps product ids (hints) to
 * preferred bureau stock references. Its state is two lazily held maps: component specifications
 * keyed by destination stock reference, and preference groupers keyed by product id, each grouper
 * pointing at one of those specifications. Config beans come in through create and emergencyEdit
 * via populateFields and go back out through constructConfigBean.
 * getPreferedStockReferenceForCreation resolves a hint to a destination and PMA reference pair and
 * checks the PMA one against a supplied list; the static locate methods query by scope, or by id
 * and scope.
 */
package com.evvalio.sdsextension.creationdestination;

import com.evvalio.sdsextension.configbeans.BureauPreferenceBean;
import com.evvalio.sdsextension.configbeans.BureauStockReferenceBean;
import com.evvalio.sdsextension.configbeans.BureauWithManagementPreferenceBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.database.CursoredStreamIterator;
import com.evvalio.standardinfrastructure.database.QueryUtils;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeIDContext;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;
import org.eclipse.persistence.queries.CursoredStream;
import org.eclipse.persistence.queries.ObjectLevelReadQuery;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.omg.CORBA.StringHolder;

public class BureauWithManagementPreference implements CreationDestination {
    private static final Logger logger = Logger.getLogger(BureauWithManagementPreference.class);
    private BigDecimal primaryKey;
    private String destinationId;
    private String scope;
    private String notes;
    /**
     * Product id to TL_ManagementPreferenceGrouper map, wrapped in a ValueHolder so the
     * persistence layer can supply it through indirection; always read through
     * getPreferredDestinationStockReference.
     */
    private ValueHolderInterface preferredDestinationStockReference = new ValueHolder(new HashMap());
    /**
     * Destination stock reference to DestinationComponentSpecification map; every preference must
     * point at a specification stored here.
     */
    private ValueHolderInterface componentSpecs = new ValueHolder(new HashMap());

    public BureauWithManagementPreference() {
    }
    /**
     * Used by the id-and-scope create; sets only id and scope, leaving both maps empty and notes
     * null.
     */
    private BureauWithManagementPreference(String destination, String scope) {
        this.destinationId = destination;
        this.scope = scope;
    }
    /**
     * Creates and registers a new destination.
     * 
     * @param uow
     * @param destination the destination id
     * @param scope the scope name
     * @throws DuplicateCreationDestinationException if the destination id already exists in the scope
     * @return the registered destination
     */
    public static BureauWithManagementPreference create(
        UnitOfWork uow,
        String destination,
        String scope)
        throws DuplicateCreationDestinationException {
        
        CreationDestination dest = null;

        // Duplicate check within the same scope; locate also sees objects registered but not yet
        // committed in this unit of work, so two creates in one unit of work clash too.
        dest = locate(uow, destination, scope);

        if (dest != null)
            throw new DuplicateCreationDestinationException(
                "Cannot create new BureauWithManagementPreference destinationId already exists");

        // registerObject returns the unit of work's working copy, and that returned object, not
        // the instance built here, is the one whose later changes get committed.
        return (
            (BureauWithManagementPreference) uow.registerObject(
                new BureauWithManagementPreference(destination, scope)));
    }
    /**
     * Builds a destination from a config bean: the header's scope must exist and its id must be
     * unused in that scope, otherwise IllegalConstructionException or
     * DuplicateCreationDestinationException is thrown before anything is registered.
     */
    public static BureauWithManagementPreference create(
        UnitOfWork uow,
        BureauWithManagementPreferenceBean bean)
        throws IllegalConstructionException, DuplicateCreationDestinationException, NoPreferedStockReferenceAvailableException {
        VersionHeaderBean header = bean.getHeader();
        Scope scope = null;
        try {
            scope = Scope.locate(uow, header.getScopeName());
            BureauWithManagementPreference oldProduct = locate(uow, header.getId(), header.getScopeName());
            if (oldProduct != null) {
                throw new DuplicateCreationDestinationException("Cannot create BureauWithManagementPreference, destinationId : " +  header.getId() +  " already exists in scope:" + header.getScopeName());
            }
        } catch (ScopeNotFoundException ex) {
            // ScopeNotFoundException from Scope.locate is turned into
            // IllegalConstructionException, so callers see one exception type for a bad header.
            throw new IllegalConstructionException("Cannot create BureauWithManagementPreference, destinationId: " +  header.getId() + " scope not found: " + header.getScopeName());
        }
        BureauWithManagementPreference bureau  = new BureauWithManagementPreference(bean, scope);
        // registerNewObject registers this very instance as new without making a working copy, so
        // returning it directly is correct.
        uow.registerNewObject(bureau);
        return bureau;
    }
    
    private BureauWithManagementPreference(BureauWithManagementPreferenceBean bean, Scope scope) throws IllegalConstructionException, DuplicateCreationDestinationException, NoPreferedStockReferenceAvailableException {
        this.populateFields(bean);
        // Runs after populateFields and overwrites the header scope name it set with the name of
        // the located Scope object.
        this.scope = scope.getName();
    }
    public void emergencyEdit(BureauWithManagementPreferenceBean bean) throws IllegalConstructionException, DuplicateCreationDestinationException, NoPreferedStockReferenceAvailableException {
        // Clearing both maps first makes the edit a full replacement: specifications or
        // preferences absent from the new bean are dropped; if populateFields throws part way, the
        // maps are left partly refilled.
        getPreferredDestinationStockReference().clear();
        getComponentSpecs().clear();
        populateFields(bean);
    }
    public void modifyInfoFields(BureauWithManagementPreferenceBean bean) throws IllegalConstructionException {
    }
    public void discontinue(BureauWithManagementPreferenceBean bean) throws IllegalConstructionException {
    }

    /**
     * Both bean arrays must be non-null because the loops read their length; an empty array adds
     * nothing. Specifications go in before preferences because addManagementPreference throws
     * unless the preference's bureau reference is already a key in the specification map.
     */
    private void populateFields(BureauWithManagementPreferenceBean bean) throws IllegalConstructionException, DuplicateCreationDestinationException, NoPreferedStockReferenceAvailableException {
        notes = bean.getHeader().getNotes();
        destinationId = bean.getId();
        scope = bean.getScopeName();

        // Add specs first ...
        BureauStockReferenceBean[] store = bean.getBureauStockReferences();
        // Keys are the bureau stock references, so two pairings with the same bureau reference
        // leave only the later one, with its PMA reference.
        for (int index = 0; index != store.length; index++) {
            BureauStockReferenceBean ref = store[index];  
            DestinationComponentSpecification dcs = new DestinationComponentSpecification(ref.getBureauStockReference(), ref.getPmaStockReference());     
            addDestinationComponentSpecification(dcs);
        }
 
        // ... then add management preference
        BureauPreferenceBean[] preferences = bean.getBureauPreferences();
        // A hint repeated in the array replaces its earlier preference, since the map is keyed by
        // product id.
        for (int index = 0; index != preferences.length; index++) {
            BureauPreferenceBean ref = preferences[index];        
            this.addManagementPreference(ref.getHint(), ref.getBureauStockReference());
        }
    }
    /**
     * Reverses populateFields. The header gets fixed empty area and owner, a placeholder
     * configuration, the destination id as both id and name, and the bean's constant version;
     * array order follows HashMap iteration, not the order of the original bean.
     */
    public BureauWithManagementPreferenceBean constructConfigBean() throws IllegalConstructionException {
        BureauWithManagementPreferenceBean bureauBean = new BureauWithManagementPreferenceBean();
        VersionHeaderBean header = new VersionHeaderBean();
        header.setScopeName(this.scope);
        header.setAreaName("");
        header.setId(this.destinationId);
        header.setVersion(bureauBean.getVersion());
        header.setConfiguration(new VersionBean("", "", "", "Configuration"));
        header.setName(this.destinationId);
        header.setNotes(this.notes);
        header.setOwner("");
        bureauBean.setHeader(header);
        
        // Component stock refs
        HashMap refs = this.getComponentSpecs();
        Vector refBeans = new Vector();
        Iterator iter = refs.values().iterator();
        while (iter.hasNext()) {
            DestinationComponentSpecification dest = (DestinationComponentSpecification)iter.next();
            BureauStockReferenceBean bean = new BureauStockReferenceBean();
            bean.setBureauStockReference((String)dest.getDestinationStockReference());
            bean.setPmaStockReference(dest.getPMAStockReference());
            refBeans.add(bean);
        }
        // Passing a typed zero-length array makes toArray return a BureauStockReferenceBean[] that
        // the setter accepts.
        bureauBean.setBureauStockReferences((BureauStockReferenceBean[])refBeans.toArray(new BureauStockReferenceBean[0]));  
         
        // preferences
        HashMap prefs = this.getPreferredDestinationStockReference();
        Vector prefBeans = new Vector();
        Iterator prefIter = prefs.values().iterator();
        while (prefIter.hasNext()) {
            TL_ManagementPreferenceGrouper pref = (TL_ManagementPreferenceGrouper)prefIter.next();
            BureauPreferenceBean bean = new BureauPreferenceBean();
            // The map key and the grouper's product id are the same value, so the hint written
            // here round-trips through populateFields.
            bean.setHint(pref.getProductId());
            bean.setBureauStockReference((String)pref.getDestinationComponentSpecification().getDestinationStockReference());
            prefBeans.add(bean);
        }
        bureauBean.setBureauPreferences((BureauPreferenceBean[])prefBeans.toArray(new BureauPreferenceBean[0]));
        return bureauBean;
    }
    /**
     * Returns the live map, not a copy, so callers that change it change the entity's stored
     * preferences directly.
     */
    public HashMap getPreferredDestinationStockReference() {
        return  (HashMap)(preferredDestinationStockReference.getValue());
    }
    /**
     * Live map as well; emergencyEdit relies on this to clear the specifications in place.
     */
    public HashMap getComponentSpecs() {
        return  (HashMap)(componentSpecs.getValue());
    }
    
    /****************************************************
     * Adds the specified product to the list of products that will be created by the destination. 
     * The preferred choice of what stock reference to use is made using this method.
     *
     * @param productId All the products belong to the same scope of the CreationDestination.
     * All the product ids must represent different products (i.e. hints).
     * @param destinationStockReference - reference to the stock of the component at the destination bureau
    **/
    public void addManagementPreference(String productId, String destinationStockReference) throws NoPreferedStockReferenceAvailableException {
        // The reference must already name a stored specification; e.g. with only "B1" stored, a
        // call with "B2" throws and nothing is added.
        DestinationComponentSpecification spec = getDestinationComponentSpecification(destinationStockReference);
        if (spec == null) {
            throw new NoPreferedStockReferenceAvailableException(
                 "BureauWithManagementPreference : Cannot set bureau preference as destination component specification not found");
        }
        TL_ManagementPreferenceGrouper pref = new TL_ManagementPreferenceGrouper(productId, spec);
        // Gives the grouper a back-reference to its owning destination before it is stored.
        pref.setTl_BureauWithManagementPreferenceForProductMap(this);
        // A second call for the same product id replaces the earlier grouper.
        this.getPreferredDestinationStockReference().put(productId, pref);
    }
    
    public void addDestinationComponentSpecification(DestinationComponentSpecification spec) {
        // Sets the specification's back-reference to this destination, then stores it under its
        // own destination stock reference, replacing any specification with that reference.
        spec.setTl_BureauWithManagementPreferenceForDestinationStockReferenceMap(this);
        this.getComponentSpecs().put(spec.getDestinationStockReference(), spec);      
    }
    
    /**
     * Returns null rather than throwing when no specification exists for the reference.
     */
    public String getPMAStockReference(String destinationStockReference) {
        DestinationComponentSpecification spec = getDestinationComponentSpecification(destinationStockReference);
        if (spec == null) {
            return null;
        } else {
            return spec.getPMAStockReference();
        }
    }

    /**
     * Sets the pma and destination stock references to use for creation into the supplied holders.
     * @param availablePMAStockReferences list of available pma stock references
     * @param hint product id of the product that will be created
     * @param chosenPMAStockReference holder to allow post setting of the chosen pma stock reference
     * @param chosenDestinationStockReference holder to allow post setting of the chosen destination stock reference
     * @throws NoPreferedStockReferenceAvailableException
     * Rule : if no stock reference is available then the NoPreferedStockReferenceAvailableException will be thrown. Product id spec is looked up and must succeed
     */    
    public void getPreferedStockReferenceForCreation(
        String[] availablePMAStockReferences,
        String hint, 
        StringHolder chosenPMAStockReference, 
        StringHolder chosenDestinationStockReference) throws NoPreferedStockReferenceAvailableException {
        // A missing hint fails first; a grouper whose specification is null fails second; only
        // then is availability checked.
        TL_ManagementPreferenceGrouper group = (TL_ManagementPreferenceGrouper)this.getPreferredDestinationStockReference().get(hint);
        if (group == null) {
            throw new NoPreferedStockReferenceAvailableException(
                "BureauWithManagementPreference:Unable to find any stock references for product id:" + hint);
        }
        DestinationComponentSpecification spec = group.getDestinationComponentSpecification();
        if (spec == null) {
            throw new NoPreferedStockReferenceAvailableException(
                "BureauWithManagementPreference:Unable to find prefered pma stock reference for product id:" + hint);
        }
        chosenDestinationStockReference.value = (String)spec.getDestinationStockReference();
        // The PMA reference is wrapped in a ScopeIDContext with a null first argument, and its
        // toString form is what gets compared, so entries in the available list must use that same
        // textual form.
        ScopeIDContext fcs = new ScopeIDContext(null, spec.getPMAStockReference());
        // Both holders are filled before the availability check, so when the exception below is
        // thrown they already hold the rejected choice.
        chosenPMAStockReference.value = fcs.toString();
        // check stock reference is in available list
        boolean pmaStockReferenceExists = false;
        // Linear search with equals; an empty available list always ends in the exception below.
        for (int index = 0; index != availablePMAStockReferences.length; index++) {
            if (availablePMAStockReferences[index].equals(chosenPMAStockReference.value)) {
                pmaStockReferenceExists = true;
                break;
            }
        }
        if (!pmaStockReferenceExists) {
            throw new NoPreferedStockReferenceAvailableException(
                "BureauWithManagementPreference:Unable to find pma stock reference:" + chosenPMAStockReference.value + " in available pma stock list");
        }
    }
    /**
     * Returns an iterator of all BureauWithManagementPreferences
     */
    public static Iterator locateAll(UnitOfWork uow) {
        // Results are read through a cursored stream, so the returned iterator pulls destinations
        // in batches instead of loading them all into one list.
        ReadAllQuery query = new ReadAllQuery();
        query.setReferenceClass(BureauWithManagementPreference.class);
        query.useCursoredStream();
        CursoredStream stream = (CursoredStream) uow.executeQuery(query);
        return new CursoredStreamIterator(stream);
    }
    public static Vector locate(UnitOfWork uow, Scope scope) {
               
        // Create expression
        ExpressionBuilder builder = new ExpressionBuilder();
        // Matches on the stored scope name, so only destinations whose scope string equals
        // scope.getName() are returned.
        org.eclipse.persistence.expressions.Expression e1 = builder.get("scope").equal(scope.getName());
        Vector bureaus = QueryUtils.readAllObjects(uow, BureauWithManagementPreference.class, e1);
        return bureaus;
    }
    static public final String LocateByIDAndScopeQueryName = "BureauWithManagementPreference_LocateByIDAndScope";
    public static BureauWithManagementPreference locate(UnitOfWork uow, String id, String scope) {
        BureauWithManagementPreference bureau;
        // With the reference session enabled, the lookup goes through the named query registered
        // under LocateByIDAndScopeQueryName and bypasses this unit of work.
        if (AffinaTOPLinkSessionManager.shouldUseReferenceSession()) {
            bureau = (BureauWithManagementPreference) AffinaTOPLinkSessionManager.referenceSessionQuery(LocateByIDAndScopeQueryName, BureauWithManagementPreference.class, id, scope);
        } else {
            ObjectLevelReadQuery query = BureauWithManagementPreference.createLocateByIDAndScopeQuery();
            // Conforming includes objects new or changed in this unit of work but not yet
            // committed, which create's duplicate check depends on; doNotCacheQueryResults
            // overrides the result caching set when the query was built.
            query.conformResultsInUnitOfWork();
            query.doNotCacheQueryResults();
            // Argument order must match the addArgument order in createLocateByIDAndScopeQuery:
            // destination id first, then scope name.
            List args = new ArrayList(2);
            args.add(id);
            args.add(scope);
            bureau = (BureauWithManagementPreference) uow.executeQuery(query, args);
        }
        return bureau;
    }
    /**
     * Builds the id-and-scope lookup whose parameters are bound by name in the selection criteria
     * and by position in the order of the addArgument calls below.
     */
    public static ReadObjectQuery createLocateByIDAndScopeQuery() {
        ReadObjectQuery query = new ReadObjectQuery(BureauWithManagementPreference.class);
        ExpressionBuilder eb = query.getExpressionBuilder();
        org.eclipse.persistence.expressions.Expression e1 = eb.get("scope").equal(eb.getParameter("scopeName"));
        org.eclipse.persistence.expressions.Expression e2 = eb.get("destinationId").equal(eb.getParameter("destinationID"));
        query.setSelectionCriteria(e1.and(e2));
        query.addArgument("destinationID");
        query.addArgument("scopeName");
		// Looks in the identity cache before querying the database, and cached results let a
		// repeated lookup with the same arguments skip the database.
		query.checkCacheThenDatabase();
		query.cacheQueryResults();
        query.bindAllParameters();
        return query;
    }
    /**
     * Returns null when no specification is stored under the reference.
     */
    public DestinationComponentSpecification getDestinationComponentSpecification(String destinationStockReference) {
        return (DestinationComponentSpecification) this.getComponentSpecs().get(destinationStockReference);
    }
    public String getNotes() {
        return notes;
    }
    public void setNotes(String notes) {
        this.notes = notes;
    }
    public String getDestinationId() {
        return destinationId;
    }
    public String getScope() {
        return scope;
    }
    
    /**
     * Lists each preference with its specification's references, then every stored specification;
     * string order follows HashMap iteration.
     */
    public String toString() {
        String returnString = getClass().getName();
        
        returnString += "\n(Prefered spec:\n";
        Iterator iter = getPreferredDestinationStockReference().values().iterator();
        while (iter.hasNext()) {
            TL_ManagementPreferenceGrouper pref = (TL_ManagementPreferenceGrouper)iter.next();
            DestinationComponentSpecification cs = pref.getDestinationComponentSpecification();
            returnString += "ProductId:" + pref.getProductId() + "\n";
                returnString += "DestSR:" + cs.getDestinationStockReference() + "\n";
                returnString += "PMASR:" + cs.getPMAStockReference() + "\n";
        }
        returnString += ", \nAll specs:\n";
        Iterator specIter = getComponentSpecs().values().iterator();
        while (specIter.hasNext()) {
            DestinationComponentSpecification cs = (DestinationComponentSpecification)specIter.next();
            returnString += "Dest:" + cs.getDestinationStockReference() + "\n";
            returnString += "PMA:" + cs.getPMAStockReference() + "\n";
        }
        return returnString;

    }
}
