/*
 * Parses one sync XML element into typed collections and then answers lookups over them. The
 * collections are jobs, checks, rates, repair rates, repairs, posters, report types, poster dists
 * and poster groups, plus a rating-sequence table and a beacon map. build must run first: several
 * lookups, such as getJobsForSite, getRepairByLocationId, getPosterById and the poster counters,
 * read the fields without a null check. Commands in the element are not kept here but are handed
 * to the ZASCommandProcessor singleton at the end of build. The timestamp is set only through
 * setTimestamp, never by build.
 */
package com.meltanex.entities;

import com.meltanex.tools.ZASCommandProcessor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncEntity extends NodeEntity{

	private static final long serialVersionUID = 5561041450085689278L;

	private long timestamp;
	
	private Vector<JobEntity> jobs;

	private Vector<CheckEntity> checks;

	private Vector<RateNameEntity> rates;

	private Vector<RepairRateNameEntity> rrates;
	
	private Vector<RepairEntity> repairs;

	private Vector<PosterEntity> posters;
	
	private Vector<ReportTypeEntity> reportTypes;

	private Hashtable<Integer, Vector<Integer>> entrySequence;
	
	private Hashtable<String, IBeacon> beaconMap;
	
	private Vector<PosterDist> posterDists;
	
	private Vector<PosterDistGroup> posterGroups;

	@Override
	public void build(Node item) {
		// The node must be an Element, or the cast throws ClassCastException.
		Element element = (Element) item;
		
		NodeList jobs_list;
		NodeList check_list;
		NodeList rate_list;
		NodeList rrate_list;
		NodeList repair_list;
		NodeList poster_list;
		NodeList reports_list;
		
		

		
		jobs = new Vector<JobEntity>();
		
		
		// getElementsByTagName matches descendants at any depth, in document order, so each list
		// keeps the XML order. It would also pick up a same-named element nested inside another
		// entry; every collection below is read the same way.
		jobs_list = element.getElementsByTagName("job");
		for (int i = 0; i < jobs_list.getLength(); i++) {
			JobEntity je  = new JobEntity();
			je.build(jobs_list.item(i));
			jobs.add(je);
		}	
		
		checks = new Vector<CheckEntity>();
		
		check_list = element.getElementsByTagName("check");
		for (int i = 0; i < check_list.getLength(); i++) {
			CheckEntity ce  = new CheckEntity();
			ce.build(check_list.item(i));
			checks.add(ce);
		}
		
		rates = new Vector<RateNameEntity>();
		
		rate_list = element.getElementsByTagName("rate");
		for (int i = 0; i < rate_list.getLength(); i++) {
			RateNameEntity rn  = new RateNameEntity();
			rn.build(rate_list.item(i));
			rates.add(rn);
		}
		
		rrates = new Vector<RepairRateNameEntity>();
		
		rrate_list = element.getElementsByTagName("rrate");
		for (int i = 0; i < rrate_list.getLength(); i++) {
			RepairRateNameEntity rn1  = new RepairRateNameEntity();
			rn1.build(rrate_list.item(i));
			rrates.add(rn1);
		}
		
		repairs = new Vector<RepairEntity>();
		
		repair_list = element.getElementsByTagName("rjob");
		for (int i = 0; i < repair_list.getLength(); i++) {
			RepairEntity repairje  = new RepairEntity();
			repairje.build(repair_list.item(i));
			repairs.add(repairje);
		}

		
		posters = new Vector<PosterEntity>();
		
		
		// Each build creates every vector anew, so a second build discards what the earlier one
		// parsed instead of appending to it.
		reportTypes = new Vector<ReportTypeEntity>();
		
		poster_list = element.getElementsByTagName("poster");
		for (int i = 0; i < poster_list.getLength(); i++) {
			PosterEntity posterje  = new PosterEntity();
			posterje.build(poster_list.item(i));
			posters.add(posterje);
		}		
		
		reports_list = element.getElementsByTagName("rt");
		for (int i = 0; i < reports_list.getLength(); i++) {
			ReportTypeEntity reportje  = new ReportTypeEntity();
			reportje.build(reports_list.item(i));
			reportTypes.add(reportje);
		}	


		int rate1, rate2;
		// Groups rating2 values under their rating1 key in document order. For example, entries
		// (1,2), (1,3) and (2,5) give {1=[2,3], 2=[5]}.
		entrySequence = new Hashtable<Integer, Vector<Integer>>();
		
		NodeList entry_list = element.getElementsByTagName("entry");
		for (int i = 0; i < entry_list.getLength(); i++) {
			Node node = entry_list.item(i);
			// Both attributes must be present integers, or build throws; duplicate pairs are kept
			// as repeated values.
			rate1 = Integer.parseInt(node.getAttributes().getNamedItem("rating1").getNodeValue());
			rate2 = Integer.parseInt(node.getAttributes().getNamedItem("rating2").getNodeValue());
			
			if(entrySequence.get(rate1) == null) entrySequence.put(rate1, new Vector<Integer>());
			entrySequence.get(rate1).add(rate2);
		}

		// commands
		Vector<CommandEntity> commands = new Vector<CommandEntity>();
		// Commands are collected only in this local vector and never stored on the entity.
		entry_list = element.getElementsByTagName("command");
		for (int i = 0; i < entry_list.getLength(); i++) {
			Node node = entry_list.item(i);
			CommandEntity command = new CommandEntity();
			command.build(node);			
			commands.add(command);
		}
		
		// beacons
		beaconMap = new Hashtable<String, IBeacon>();
		entry_list = element.getElementsByTagName("b");
		for (int i = 0; i < entry_list.getLength(); i++) {
			Node node = entry_list.item(i);
			IBeacon b = new IBeacon();
			b.build(node);	
			
			// The key joins the upper-cased uuid, major and minor with ":", for example "ab","1","2"
			// gives "AB:1:2". A later beacon with the same key replaces the earlier one, and
			// findBeacon must build keys the same way.
			String mapKey = b.getUuid().toUpperCase() + ":" + b.getMajor().toUpperCase() + ":" + b.getMinor().toUpperCase();
			beaconMap.put(mapKey, b);
		}		
		
		// postery dystrybucja
		
		entry_list = element.getElementsByTagName("pd");
		posterDists = new Vector<PosterDist>();
		for (int i = 0; i < entry_list.getLength(); i++) {
			Node node = entry_list.item(i);
			
			PosterDist pd = new PosterDist();
			pd.build(node);
			
			posterDists.add(pd);
		}
		
		entry_list = element.getElementsByTagName("pdg");
		posterGroups = new Vector<PosterDistGroup>();
		for (int i = 0; i < entry_list.getLength(); i++) {
			Node node = entry_list.item(i);
			
			PosterDistGroup pdg = new PosterDistGroup();
			pdg.build(node);
			
			posterGroups.add(pdg);
		}
		
		
		
		// Runs only after every other list has parsed, so an exception earlier in build skips this
		// call.
		ZASCommandProcessor.getInstance().setCommands(commands);
		
		
		
		
	}

	
	
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Vector<JobEntity> getJobs() {
		return jobs;
	}

	/**
	 * Each id is resolved through getJobByLocationId, so it is matched against nr_lokal and yields
	 * only the first matching job. Unknown ids are skipped and the result follows the order of
	 * job_ids; for example, ["A","X"] with only A known returns one job.
	 */
	public Vector<JobEntity> getJobsByIds(Vector<String> job_ids) {
		Vector<JobEntity> ret_list = new Vector<JobEntity>();
		
		
		for(int i=0; i<job_ids.size(); ++i)	{
			JobEntity job = getJobByLocationId(job_ids.get(i));
			if(job!=null)
				ret_list.add(job);
		}
		
		return ret_list;
	}

	/**
	 * Substitutes an empty vector lazily, so callers get non-null even before build;
	 * getRepairRates, getPosters and getReportTypes do the same.
	 */
	public Vector<RepairEntity> getRepairs() {
		if(repairs==null)
			repairs = new Vector<RepairEntity>();
		return repairs;
	}



	public Vector<CheckEntity> getChecks() {
		return checks;
	}

	public Vector<RateNameEntity> getRates() {
		return rates;
	}

	public Vector<RepairRateNameEntity> getRepairRates() {
		if(rrates==null)
			rrates = new Vector<RepairRateNameEntity>();
		return rrates;
	}

	public Vector<PosterEntity> getPosters() {
		if(posters==null)
			posters = new Vector<PosterEntity>();
		return posters;
	}

	public Vector<ReportTypeEntity> getReportTypes() {
		
		if(reportTypes==null)
			reportTypes = new Vector<ReportTypeEntity>();
		return reportTypes;
	}

	public Hashtable<Integer, Vector<Integer>> getEntrySequence() {
		return entrySequence;
	}

	/**
	 * Scans linearly and returns the first match. It returns null when no id matches or before
	 * build; the other three find methods work the same way.
	 */
	public String findRateNameByID(int id) {
		if(rates == null)
			return null;
		
		for(int i=0; i<rates.size(); ++i) {
			if(rates.get(i).getId()==id)
				return rates.get(i).getName();
		}
				
		return null;
	}

	public String findRepairRateNameByID(int id) {
		if(rrates == null)
			return null;
		
		for(int i=0; i<rrates.size(); ++i) {
			if(rrates.get(i).getId()==id)
				return rrates.get(i).getName();
		}
				
		return null;
	}

	public RateNameEntity findRateByID(int id) {
		if(rates == null)
			return null;
		
		for(int i=0; i<rates.size(); ++i) {
			if(rates.get(i).getId()==id)
				return rates.get(i);
		}
				
		return null;
	}

	public RepairRateNameEntity findRepairRateByID(int id) {
		if(rrates == null)
			return null;
		
		for(int i=0; i<rrates.size(); ++i) {
			if(rrates.get(i).getId()==id)
				return rrates.get(i);
		}
				
		return null;
	}

	/**
	 * Returns the first job whose nr_lokal equals locationId. Other jobs with the same nr_lokal
	 * are reachable only through getJobsForSite.
	 */
	public JobEntity getJobByLocationId(String locationId) {		
		if(jobs==null)
			return null;
			
		for(int i=0; i<jobs.size(); ++i)	{
			if(jobs.get(i).getNr_lokal().equals(locationId))
				return jobs.get(i);
		}
		return null;
	}
	
	/**
	 * Collects every job sharing the given job's nr_lokal, including that job if it is in the
	 * list.
	 */
	public Vector<JobEntity> getJobsForSite(JobEntity job) {
		Vector<JobEntity> ret_container = new Vector<JobEntity>();
		
		String nr_lokal = job.getNr_lokal();
		for(int i=0; i<jobs.size(); ++i) {
			if(jobs.get(i).getNr_lokal().equals(nr_lokal)) {
				ret_container.add(jobs.get(i));
			}
		}		
	
		return ret_container;
	}
	
	/**
	 * Reads the repairs field directly, so it needs build to have run; it returns the first repair
	 * with a matching nr_lokal.
	 */
	public RepairEntity getRepairByLocationId(String locationId) {
		for(int i=0; i<repairs.size(); ++i)	{
			if(repairs.get(i).getNr_lokal().equals(locationId))
				return repairs.get(i);
		}
		return null;
	}
	

	public Vector<RepairEntity> getRepairsByLocationIds(Vector<String> locationIds) {
		Vector<RepairEntity> ret_vec = new Vector<RepairEntity>();
		for(int i=0; i<locationIds.size(); ++i)	{
			RepairEntity repair = getRepairByLocationId(locationIds.get(i));
			if(repair!=null)
				ret_vec.add(repair);
		}
		return ret_vec;
	}
	
	public Vector<RepairEntity> getRepairsForSite(RepairEntity repair) {
		Vector<RepairEntity> ret_container = new Vector<RepairEntity>();
		
		String nr_lokal = repair.getNr_lokal();
		// getRepairs guarantees a non-null vector, and it is the same object that repairs.get(i)
		// reads below.
		for(int i=0; i< getRepairs().size(); ++i) {
			if(getRepairs().get(i).getNr_lokal().equals(nr_lokal)) {
				ret_container.add(repairs.get(i));
			}
		}		
	
		return ret_container;		
	}


	public PosterEntity getPosterById(String poster_id) {
		// "0" returns null without scanning; any other id is compared with each poster's
		// mobile_id.
		if(poster_id.equals("0")) return null;
		
		Iterator<PosterEntity> i = posters.iterator();
		
		while(i.hasNext()){
			PosterEntity pi = i.next();
			if(pi.getMobile_id().equals(poster_id)) return pi;
		}
		
		
		return null;
	}
	
	
	public int getPosterDistCount() {
		if(posterDists == null)
			return 0;
		return posterDists.size();
	}

	/**
	 * Counts posters with ilosc above zero and ilosc_odeb exactly zero. For example, ilosc "5"
	 * with ilosc_odeb "0" counts, while "5" with "2" does not.
	 */
	public int getPendingPostersCount() {
		int pendingQty = 0;
		
		Iterator<PosterEntity> i = posters.iterator();
		
		while(i.hasNext()){
			PosterEntity pi = i.next();
			
			// An empty or non-numeric count string makes parseInt throw NumberFormatException and
			// aborts the whole count.
			int ilosc = Integer.parseInt(pi.getIlosc());
			int ilosc_odeb = Integer.parseInt(pi.getIlosc_odeb());

			if(ilosc > 0 && ilosc_odeb == 0) pendingQty ++;
			
		}
		
		
		return pendingQty;
	}	
	

	
	/**
	 * Counts any poster with positive ilosc_odeb, whatever its ilosc. No poster is counted both
	 * here and in getPendingPostersCount.
	 */
	public int getAckedPostersCount() {
		int ackedQty = 0;
		
		Iterator<PosterEntity> i = posters.iterator();
		
		while(i.hasNext()){
			PosterEntity pi = i.next();
			
			int ilosc_odeb = Integer.parseInt(pi.getIlosc_odeb());

			if(ilosc_odeb > 0) ackedQty++;
			
		}
		
		
		return ackedQty;
	}

	public Hashtable<String, IBeacon> getBeaconMap() {
		return beaconMap;
	}
	
	public IBeacon findBeacon(String proximity_uuid,String major,String minor){
		if(beaconMap == null)
			return null;

		// Null arguments throw NullPointerException; an absent key returns null.
		String mapKey = proximity_uuid.toUpperCase() + ":" + major.toUpperCase() + ":" + minor.toUpperCase();
		return beaconMap.get(mapKey);
	}
	
	public Vector<PosterDist> getPosterDists() {
		return posterDists;
	}



	/**
	 * Returns a new vector of dists whose firma_id equals company_id; it is empty when none match
	 * or when posterDists is null.
	 */
	public Vector<PosterDist> getPosterDistsByCompanyId(String company_id) {
		Vector<PosterDist> tmp_dist = new Vector<PosterDist>();
		
		if(posterDists == null) return tmp_dist;
		
		for(int i=0; i< posterDists.size(); ++i) {
			if(posterDists.get(i).getFirma_id().equals(company_id))
				tmp_dist.add(posterDists.get(i));
		}		
		
		return tmp_dist;
	}




	public void setPosterDists(Vector<PosterDist> posterDists) {
		this.posterDists = posterDists;
	}




	public Vector<PosterDistGroup> getPosterGroups() {
		return posterGroups;
	}

	public void setPosterGroups(Vector<PosterDistGroup> posterDistsGroup) {
		this.posterGroups  = posterDistsGroup;
	}

}
