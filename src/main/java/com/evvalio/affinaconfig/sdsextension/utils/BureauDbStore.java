/*
 * Database store for BureauWithManagementPreference config beans, working through the unit of work
 * given to setUnitOfWork, which must be set before any other call. apply dispatches each bean's
 * numeric command to create, emergency edit, info-field change or discontinue on the persistent
 * bureau. The locate methods read bureaus back and convert each one to a config bean. Any other
 * classification is skipped or yields no beans, and commitWork commits the unit of work.
 */
package com.evvalio.affinaconfig.sdsextension.utils;

import com.evvalio.sdsextension.configbeans.BureauWithManagementPreferenceBean;
import com.evvalio.sdsextension.creationdestination.BureauWithManagementPreference;
import com.evvalio.sdsextension.creationdestination.DuplicateCreationDestinationException;
import com.evvalio.sdsextension.creationdestination.NoPreferedStockReferenceAvailableException;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.DuplicateVersionException;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBeanHelper;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigBeanHelper;
import com.evvalio.standardinfrastructure.configmechanisms.DbStore;
import com.evvalio.standardinfrastructure.multiissuer.AreaNotFoundException;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.persistence.sessions.UnitOfWork;

public class BureauDbStore implements DbStore {
	protected UnitOfWork uow;

	public void apply(ConfigBean[] beans)
			throws IllegalConstructionException, DuplicateVersionException {
		// Beans are applied in array order; if one throws, the rest are not attempted and its
		// printed line never gets the applied suffix.
		for (int i = 0; i < beans.length; i++) {
			System.out.print("  applying - " + VersionBeanHelper.createVersionBean(beans[i]).toString());
			apply(beans[i]);
			System.out.println(" - applied");
		}
	}

	public void apply(ConfigBean bean)
			throws IllegalConstructionException, DuplicateVersionException {
		BureauWithManagementPreference bureau = null;
		String type = bean.getClassification();
		// A bean of any other classification falls through and is silently skipped.
		if(type.equals("BureauWithManagementPreference")){
			try {
				// every command except create works on an existing bureau
				if(bean.getCommand() != 1) {
					// The scope is resolved by name first; an unknown scope raises
					// ScopeNotFoundException, which is converted below.
					Scope scope = Scope.locate(uow, bean.getScopeName());
					bureau = BureauWithManagementPreference.locate(uow, bean.getId(), scope.getName());
					if (bureau == null) {
						// A missing bureau is an error here, unlike in locateOne, which returns
						// null for it.
						throw new IllegalConstructionException("Bureau not found: " + bean.getId() + " in scope " + scope.getName());
					}
				}
				// Commands 1 to 4 are accepted. Command 5, for example, passes the lookup above
				// and then fails in default, but if its bureau is missing, the not-found error is
				// thrown first.
				switch (bean.getCommand()) {
				case 1: // create
					bureau = BureauWithManagementPreference.create(uow, (BureauWithManagementPreferenceBean) bean);
					break;
				case 2: // emergency edit
					bureau.emergencyEdit((BureauWithManagementPreferenceBean) bean);
					break;				
				case 3: // modify info fields
					bureau.modifyInfoFields((BureauWithManagementPreferenceBean) bean);
					break;
				case 4: // discontinue
					bureau.discontinue((BureauWithManagementPreferenceBean)bean);
					break;
				default:
					throw new IllegalConstructionException("Unknown command type:" + bean.getCommand() + " whilst trying to apply beans");
				}
				
			} catch(ScopeNotFoundException ex){
				throw new IllegalConstructionException("Failed to create Bureau : " + ex.getMessage());
			} catch (NoPreferedStockReferenceAvailableException ex) {
				throw new IllegalConstructionException("Failed to create Bureau : " + ex.getMessage());
			} catch (DuplicateCreationDestinationException ex) {
				// A duplicate creation destination is reported as DuplicateVersionException, so
				// callers can tell duplicates apart from other construction failures.
				throw new DuplicateVersionException("Failed to create Bureau : " + ex.getMessage());
			}
		}
		
	}

	public ConfigBean[] locate(String scopeName, String classification)
			throws ScopeNotFoundException, AreaNotFoundException,
					IllegalConstructionException {
		ArrayList beans = new ArrayList();
		// The scope is resolved even for an unmatched classification, so an unknown scope throws
		// regardless.
		Scope scope = Scope.locate(uow, scopeName);
		if (classification.equals("BureauWithManagementPreference")) {
			Vector bureaus = BureauWithManagementPreference.locate(uow, scope);
			Iterator it = bureaus.iterator();
			while (it.hasNext()) {
				beans.add(
						((BureauWithManagementPreference)it.next()).constructConfigBean());
			}
		}
		// An unmatched classification yields the array built from an empty list.
		return ConfigBeanHelper.createConfigBeanArray(beans);
	}

	public ConfigBean[] locateAll(String classification)
			throws ScopeNotFoundException, AreaNotFoundException,
					IllegalConstructionException {
		ArrayList beans = new ArrayList();
		if (classification.equals("BureauWithManagementPreference")) {
			// Not limited to one scope: every bureau the unit of work can find is returned.
			Iterator it = BureauWithManagementPreference.locateAll(uow);
			while (it.hasNext()) {
				beans.add(
						((BureauWithManagementPreference)it.next()).constructConfigBean());
			}
		}
		return ConfigBeanHelper.createConfigBeanArray(beans);
	}

	public ConfigBean locateOne(VersionBean versionBean)
			throws ScopeNotFoundException, AreaNotFoundException,
					IllegalConstructionException {
		Scope scope = Scope.locate(uow, versionBean.getScopeName());
		if (versionBean.getClassification().equals("BureauWithManagementPreference")) {
			BureauWithManagementPreference bureau = 
				BureauWithManagementPreference.locate(uow, versionBean.getId(), scope.getName());
			if (bureau == null) {
				return null;
			} else {
				return bureau.constructConfigBean();
			}
		}
		return null;
	}

	public ConfigBean[] locateHeads(String classification)
			throws ScopeNotFoundException, AreaNotFoundException,
					IllegalConstructionException {
		// Heads are taken to be every bureau, exactly as locateAll returns them.
		return locateAll(classification);
	}

	public ConfigBean[] locateTrail(VersionBean versionBean)
			throws ScopeNotFoundException, AreaNotFoundException,
					IllegalConstructionException {
		// The trail holds at most one bean, the current bureau; a missing bureau gives an empty
		// array instead of null.
		ConfigBean bean = locateOne(versionBean);
		if (bean != null) {
			return new ConfigBean[] {bean};
		} else {
			return new ConfigBean[] {};
		}
	}

	public UnitOfWork getUnitOfWork() {
		return uow;
	}

	public void setUnitOfWork(UnitOfWork u) {
		this.uow = u;
	}

	public void commitWork() {
		// commitAndResume commits pending changes and keeps the same unit of work usable for later
		// calls.
		uow.commitAndResume();
		System.out.println("committed uow for BureauDbStore");
	}

}
