/*
 * Keeps a Lucene full-text index of entities on disk: added documents are queued and written by a
 * background writer thread, while deletions go straight to the writer and are committed at once.
 * Searches run on a shared reader and searcher, which a task given to
 * ThreadManager.doExecuteInfini replaces when a commit has set needReopen, or when counter.inf
 * holds a newer timestamp than the last one read. counter.inf persists the last given id with a
 * save time, and every commit writes it. The writer is created lazily, either by reqWriter or by
 * the writer thread, and is closed again once the queue stays idle. Searches return either
 * FIELD_ID values or FIELD_PATH values.
 */
package com.daldaria.index;

import com.daldaria.common.tool.ToolFile;
import com.daldaria.process.HNVThread;
import com.daldaria.process.ThreadManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.NumericUtils;

public class EntityIndexer
{
    /**
     * Caps every search at 10000 top hits; matches past that are not returned.
     */
    private static final int MAX_HITS=10000;
    /**
     * When true, doClose saves the counter to counter.inf.
     */
    private boolean autoCounter=true;
	/**
	 * Last id given out; doAddEntity pre-increments it, so after a value of -1 the first id is 0,
	 * and after 5 it is 6.
	 */
	private long idCounter=0; 
	/**
	 * Timestamp last read from counter.inf; reopenReader compares it with the file to notice
	 * commits made elsewhere.
	 */
	private long savedTime=0; 
	private Object counterLock=new Object();
	private Analyzer analyzer;
	private IndexWriter writer;
	private Directory directory;
	private IndexReader reader;
	private IndexSearcher searcher;
	private String indexPath;
	
	/**
	 * Null while no writer thread runs; the thread clears it itself when it stops after an idle
	 * period.
	 */
	private HNVThread writerThread;
	private Thread readerThread;
	/**
	 * Set after each commit, delete or reset so that the next reopenReader run opens a fresh
	 * reader.
	 */
	private boolean needReopen=false;
	private Object readerLock=new Object();
	/**
	 * Documents waiting to be written; its monitor also guards writer creation and wakes or idles
	 * the writer thread.
	 */
	private List<Document> pendingDocs=new ArrayList<Document>();
	/**
	 * One QueryParser per field name, created on first use and then reused by every search method.
	 */
	private Hashtable<String,QueryParser> parsers=new Hashtable<String,QueryParser>();

	/**
	 * @param sPath directory of the index
	 * @param typeIndex 1=simple analyzer, 2=standard analyzer
	 * @param autoCounterID whether document ids come from the persisted counter
	 */
	public EntityIndexer(String sPath,
			           int typeIndex,
			           boolean autoCounterID
			           )
	{
		try
		{
			//Analyzer who extract words from sentences and generate tokens
			switch (typeIndex)
			{
			case DefIndex.IND_OPT_SIMPLEST:        
				analyzer = new SimpleAnalyzer(); 
				break;
			case DefIndex.IND_OPT_STANDARD:        
				analyzer = new StandardAnalyzer(); 
				break;
			// Any other typeIndex falls back to SimpleAnalyzer.
			default:
				analyzer = new SimpleAnalyzer();
			}
			
			autoCounter=autoCounterID;
			indexPath=sPath;
			
			if (!ToolFile.canExist(sPath))
			{
				ToolFile.reqMkDirs(sPath);
			}
			Path path = Paths.get(sPath);
			directory=FSDirectory.open(path);
			
			// Without autoCounterID the counter starts at -1, so ids begin at 0 and counter.inf is
			// not read here.
			if (autoCounterID)
			{
				loadCounter();
			}
			else
			{
				idCounter=-1;
			}
			
			try
			{
				// Fails when the directory holds no index yet, which the catch below handles.
				reader = DirectoryReader.open(directory);		
				searcher = new IndexSearcher(reader);
			}
			catch (Exception e) 
			{
				//no index yet: create an empty one, then open it
				IndexWriterConfig config = new IndexWriterConfig(analyzer);				
				writer = new IndexWriter(directory, config);
				// Committing an empty index lets DirectoryReader.open succeed; the writer is then
				// closed and nulled so that later code creates its own.
				writer.commit();
				writer.close();
				writer=null;
				reader = DirectoryReader.open(directory); 
				searcher = new IndexSearcher(reader);
			}
			startReopenThread();
		}
		catch (Exception e) 
		{
			// Failures are only printed, so fields assigned after the failing step keep their
			// defaults.
			e.printStackTrace();
		}
	}
	
	/**
	 * Called by the writer thread while it holds the pendingDocs monitor; the counter is saved
	 * after the documents are committed, so the saved id covers them.
	 */
	private void commit() throws Exception
	{
		System.err.println("-------------COMMIT--------------------");
		writer.commit();
		saveCounter();
		synchronized(readerLock)
		{
			needReopen=true;
		}
	}
	
	/**
	 * Writes 16 bytes at offset 0, the counter and then the current time in milliseconds; mode
	 * "rws" writes them through to the device on each write.
	 */
	private void saveCounter() throws Exception
	{
		String path=indexPath+File.separator+"counter.inf";
		RandomAccessFile f = new RandomAccessFile(path,"rws"); 
		f.seek(0);
		f.writeLong(idCounter);
		f.writeLong(new Date().getTime());
		f.close();
	}
	
	/**
	 * Mode "rws" creates the file if it is absent. A missing file or one shorter than 16 bytes
	 * makes readLong throw, and savedTime is then reset to 0. A saved counter lower than the one
	 * in memory, or none, leaves it as it is, so ids already given are not given again.
	 */
	private void loadCounter() throws Exception
	{
		String path=indexPath+File.separator+"counter.inf";
		RandomAccessFile f = new RandomAccessFile(path,"rws"); 
		f.seek(0);
		try
		{
			idCounter=Math.max(idCounter,f.readLong());
			savedTime=f.readLong();
		}
		catch (Exception cue) 
		{
			savedTime=0;
		}
		f.close();
	}
	
	/**
	 * Reopens the shared reader when a commit flagged it, or when counter.inf holds a newer
	 * timestamp than the last one seen. loadCounter also takes a higher saved idCounter.
	 */
	private void reopenReader()
	{
		try
		{
			// Kept before loadCounter overwrites savedTime, so a newer timestamp in the file can
			// be detected.
			long lastTime=savedTime;
			loadCounter();
			if (needReopen || lastTime<savedTime)
			{
				synchronized(readerLock)
				{
					reader.close();
					reader = DirectoryReader.open(directory); 
					searcher = new IndexSearcher(reader);
					needReopen=false;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands reopenReader to ThreadManager with 10*60*1000 = 600000 ms, which is ten minutes.
	 */
	private void startReopenThread()
	{
		readerThread=new Thread()
		{
			@Override
			public void run()
			{
				reopenReader();
			}
		};
		ThreadManager.doExecuteInfini(readerThread, 10*60*1000);
	}
	
	/**
	 * Only reached from queueDocument under the pendingDocs lock, and the thread clears
	 * writerThread under that same lock, so two writer threads are not started at once.
	 */
	private void startWriterThread()
	{
		if (writerThread!=null)
		{
			return;
		}
		writerThread=new HNVThread()
		{
			@Override
			public void run()
			{
				while(!isStopped)
				{
					Document doc=null;
					try
					{
						// The writer is null on first start and after an idle close; the counter
						// is reloaded first to pick up ids saved by others.
						if (writer==null)
						{
							loadCounter();
							reqWriter();
						}
						synchronized (pendingDocs) 
						{
							int count=0;
							while (pendingDocs.size()>0)
							{
								doc=pendingDocs.remove(0);
								if (doc!=null)
								{
									// The id is encoded as a full-precision (shift 0) prefix-coded
									// long, the term LongField indexes, so updateDocument replaces
									// any document with that id instead of adding a duplicate.
									BytesRefBuilder id=new BytesRefBuilder();
									NumericUtils.longToPrefixCoded(Long.parseLong(doc.get(DefIndex.FIELD_ID)),0,id);
									Term key=new Term(DefIndex.FIELD_ID,id.get());
									writer.updateDocument(key, doc);
									
									count++;
								}
							}
											
							// Waiting releases the monitor for up to one second, so that adders
							// can queue more documents before the commit decision.
							pendingDocs.wait(1000);
							int s=pendingDocs.size();
							// Commits when nothing arrived during the wait, or when more than 100
							// were written this round; for example, 150 written with 2 new ones
							// queued gives s=2, count=150, so it commits and loops.
							if (s==0 || count>100)
							{
								commit();
							}
							// With an empty queue the writer is closed and the thread waits up to
							// five minutes; if still nothing arrives it stops, and the next
							// queueDocument starts a new thread.
							if (s<=0)
							{
								writer.close();
								writer=null;
								pendingDocs.wait(5*60*1000);
								if (pendingDocs.size()==0)
								{
									isStopped=true;
									writerThread=null;
								}
							}
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						// wait before trying again, e.g. while another writer holds the index lock
						doSleep(1000);
					}
				}
			}
		};
		writerThread.start();
	}
	
	/**
	 * Stops the reopen task, then wakes the writer and clears the queue, so documents queued but
	 * not yet written are dropped before the writer and files are closed.
	 */
	public void doClose()
	{
		ThreadManager.doRemoveInfini(readerThread);
		try
		{
			synchronized (pendingDocs) 
			{
				pendingDocs.notify();
				pendingDocs.clear();
			}	
		}
		catch (Exception e)
		{
		}
		
		if (writerThread!=null)
		{
			try
			{
				writerThread.doStopNow();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		try
		{
			if (autoCounter)
			{
				saveCounter();
			}
			if (writer!=null)
			{
				writer.close();
			}
			if (directory!=null)
			{
				directory.close();
			}
			if (reader!=null)
			{
				reader.close();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Removes every document and commits, but leaves idCounter as it is, so new ids continue from
	 * the old value.
	 */
	public void doResetIndex()
	{
		try
		{	
			if (writer==null)
			{
				IndexWriterConfig config = new IndexWriterConfig(analyzer);
				writer=new IndexWriter(directory,config);
			}
			
			if (writer==null)
			{
				return;
			}
			writer.deleteAll();
			writer.commit();
			synchronized (readerLock) 
			{
				needReopen=true;
			}
			writer.close();
			writer=null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The field type is chosen by name. FIELD_DATE_CREA and FIELD_ID need a Long and become
	 * LongField. Data, meta and tag are filtered text and become TextField. FIELD_PATH needs
	 * an Integer and becomes IntField. Any other name, the table name among them, becomes an
	 * untokenized StringField, found by its exact term. A wrong content type throws
	 * ClassCastException.
	 */
	private void addField(Document doc,String fieldName,Object cont,int optSave)
	{
		if (fieldName.equals(DefIndex.FIELD_DATE_CREA) ||
			fieldName.equals(DefIndex.FIELD_ID)
			)
		{
			long begin=(Long)cont;
			
			doc.add(new LongField(fieldName, begin,  
					optSave==DefIndex.IND_SAV_NO?Field.Store.NO:Field.Store.YES));	
		}
		else if (
				fieldName.equals(DefIndex.FIELD_DATA) || 
				fieldName.equals(DefIndex.FIELD_META) || 
				fieldName.equals(DefIndex.FIELD_TAG)
				)
		{
			String content=cont.toString(); 
			// Text is passed through ToolIndex.reqFilterUselessChar and trimmed before the
			// analyzer tokenizes it.
			content=ToolIndex.reqFilterUselessChar(content).trim();
			doc.add(new TextField(fieldName,content,  
					optSave==DefIndex.IND_SAV_NO?Field.Store.NO:Field.Store.YES));	
		}
		else if (fieldName.equals(DefIndex.FIELD_PATH) )
		{
			int lineId=(Integer)cont;
			doc.add(new IntField(fieldName, lineId,
					optSave==DefIndex.IND_SAV_NO?Field.Store.NO:Field.Store.YES));
		}
		else
		{
			String content=cont.toString();
			doc.add(new StringField(fieldName, content,  
					optSave==DefIndex.IND_SAV_NO?Field.Store.NO:Field.Store.YES));				
		}
	}
	
	//params are triples: field name, content, store option (0=not stored)
	private void queueDocument(Document doc, Object... params) throws Exception
	{
		int i=0;
		while (i<params.length)
		{			
			String fieldName=(String)params[i];
			Object cont=params[i+1];
			int optSave=(Integer)params[i+2];
			i+=3;
			
			if (cont==null)
			{
				continue;
			}
			
			addField(doc,fieldName,cont,optSave);
		}
		
		// Queueing, notifying and starting the writer happen under one lock, so the writer thread
		// cannot stop between the add and the wake-up.
		synchronized (pendingDocs) 
		{
			pendingDocs.add(doc);
			pendingDocs.notify();
			startWriterThread();
		}
	}	
	/**
	 * Every call takes a fresh id and stores it as FIELD_ID; the document becomes searchable only
	 * after the writer commits it and the reader is reopened.
	 */
	public void doAddEntity(Object... params)
	{
		try
		{
			// the id is taken under the lock, so two adds at once never get the same one
			long id;
			synchronized (counterLock) 
			{
				id=++idCounter;
			}
			Document doc = new Document();
			doc.add(new LongField(DefIndex.FIELD_ID, id,
					Field.Store.YES));			
			
			queueDocument(doc,params);
		}
		catch (Exception e) 
		{
			System.err.println("---ERR in indexer: doAddEntity");
			e.printStackTrace();
		}
	}	

	/**
	 * The delete is committed at once, while the re-add is queued under a new id, so indID is not
	 * kept for the modified entity.
	 */
	public void doModEntity(long indID,Object... params)
	{
		try
		{
			doDelEntity(indID);
			doAddEntity(params);
		}
		catch (Exception e) 
		{
			System.err.println("---ERR in indexer: doModEntity");
			e.printStackTrace();
		}
	}
	
	public void doDelEntity(long indID)
	{
		doDelDoc(indID);
	}
	
	/**
	 * Deletes are committed immediately, and forceMergeDeletes rewrites segments to drop them;
	 * searches still see the document until the reader is reopened.
	 */
	public void doDelDoc(long indID)
	{
		try
		{
			Query q=NumericRangeQuery.newLongRange(DefIndex.FIELD_ID,indID,indID,true,true);
			// reqWriter is used because the idle writer thread may have closed and nulled the
			// writer.
			reqWriter().deleteDocuments(q);
			writer.commit();
			writer.forceMergeDeletes();
			synchronized (readerLock) 
			{
				needReopen=true;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The writer, opened again when the idle writer thread has closed it.
	 */
	private IndexWriter reqWriter() throws Exception
	{
		synchronized (pendingDocs)
		{
			if (writer==null)
			{
				IndexWriterConfig config = new IndexWriterConfig(analyzer);
				writer=new IndexWriter(directory,config);
			}
			return writer;
		}
	}
	
	/**
	 * Both clauses are MUST, so only documents whose FIELD_NAME equals taName and whose FIELD_PATH
	 * equals lineID are deleted.
	 */
	public void doDelDoc(String taName,int lineID)
	{
		try
		{
			BooleanQuery booleanQuery = new BooleanQuery();

			addRangeClause(booleanQuery,DefIndex.FIELD_NAME,
					           taName,taName,BooleanClause.Occur.MUST);
			addRangeClause(booleanQuery,DefIndex.FIELD_PATH,
					           lineID,lineID,BooleanClause.Occur.MUST);
			
			reqWriter().deleteDocuments(booleanQuery);
			writer.commit();
			writer.forceMergeDeletes();
			synchronized (readerLock) 
			{
				needReopen=true;
			}
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}	

	/**
	 * Deletes every document of the table named exactly taName.
	 */
	public void doDelDoc(String taName)
	{
		try
		{
			Query query = new TermQuery(new Term(DefIndex.FIELD_NAME, taName));
			
			reqWriter().deleteDocuments(query);
			writer.commit();
			writer.forceMergeDeletes();
			synchronized (readerLock) 
			{
				needReopen=true;
			}
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}	
	
	/**
	 * Builds an inclusive range from valB to valE, with valB's type choosing the query kind and
	 * valE cast to that same type; any other type adds no clause, and a BooleanQuery with no
	 * clauses matches nothing.
	 */
	private void addRangeClause(BooleanQuery booleanQuery,	
			String fieldName,Object valB,Object valE,BooleanClause.Occur typeOccur)
	{
		if (valB instanceof String)
		{
			BytesRef refB=new BytesRef((String)valB);
			BytesRef refE=new BytesRef((String)valE);
			TermRangeQuery q1=new TermRangeQuery(fieldName,refB,refE,true,true);
			booleanQuery.add(q1,typeOccur);
		}
		else if (valB instanceof Integer)
		{
			Integer v1=(Integer)valB;
			Integer v2=(Integer)valE;
			Query q1=NumericRangeQuery.newIntRange(fieldName,v1, v2,true,true);
			booleanQuery.add(q1,typeOccur);
		}
		else if (valB instanceof Long)
		{
			Long v1=(Long)valB;
			Long v2=(Long)valE;
			Query q1=NumericRangeQuery.newLongRange(fieldName,v1, v2,true,true);
			booleanQuery.add(q1,typeOccur);
		}
	}
	
	/**
	 * A String is parsed with the analyzer, a Number is matched exactly, and any other type gives
	 * an empty list; errors return null.
	 */
	public List<Long> reqListIndexID(int optionSearch,String field,Object searchTerm)
	{
		try
		{
			System.out.println("searchAndGetListID:"+field+" : "+searchTerm);
			List<Long> listId = new ArrayList<>();
			TopDocs topDocs=null; 
			
			if (searchTerm instanceof String)
			{
				QueryParser queryParser = parsers.get(field);
				if (queryParser==null)
				{
					queryParser = new QueryParser(field, analyzer);
					parsers.put(field, queryParser);
				}
				// SEARCH_OPT_AND_ALL searches with AND on the cached parser for this field, any other with OR.
				queryParser.setDefaultOperator(optionSearch==DefIndex.SEARCH_OPT_AND_ALL ? QueryParser.Operator.AND : QueryParser.Operator.OR);
				Query query = queryParser.parse((String)searchTerm);
				topDocs=searcher.search(query,MAX_HITS);
			}
			else if (searchTerm instanceof Number)
			{
				BooleanQuery booleanQuery = new BooleanQuery();
				addRangeClause(booleanQuery,field,
						          searchTerm,searchTerm,BooleanClause.Occur.MUST);
				topDocs=searcher.search(booleanQuery,MAX_HITS);
			}
			
			if (topDocs==null)
			{
				return listId;
			}
			
			System.out.println("totalHits "+topDocs.totalHits);
			// Ids go through a set, so duplicates are dropped and score order is lost.
			Set<Long> set=new HashSet<Long>();
			for (ScoreDoc scoreDoc : topDocs.scoreDocs) 
			{
				Document document =searcher.doc(scoreDoc.doc); //get document
				long idDoc=Long.parseLong(document.get(DefIndex.FIELD_ID));
				set.add(idDoc);
			}
			listId.addAll(set);
			return listId;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Works like reqListIndexID but collects FIELD_PATH values; a hit without a stored FIELD_PATH
	 * makes parseInt throw, and null is then returned.
	 */
	public List<Integer> reqListEntityID(int optionSearch,String field,Object searchTerm)
	{
		try
		{
			System.out.println("searchAndGetListID:"+field+" : "+searchTerm);
			List<Integer> listId = new ArrayList<Integer>();
			TopDocs topDocs=null; 
			
			if (searchTerm instanceof String)
			{
				QueryParser queryParser = parsers.get(field);
				if (queryParser==null)
				{
					queryParser = new QueryParser(field, analyzer);
					parsers.put(field, queryParser);
				}
				queryParser.setDefaultOperator(optionSearch==DefIndex.SEARCH_OPT_AND_ALL ? QueryParser.Operator.AND : QueryParser.Operator.OR);
				Query query = queryParser.parse((String)searchTerm);
				topDocs=searcher.search(query,MAX_HITS);
			}
			else if (searchTerm instanceof Number)
			{
				BooleanQuery booleanQuery = new BooleanQuery();
				addRangeClause(booleanQuery,field,
						          searchTerm,searchTerm,BooleanClause.Occur.MUST);
				topDocs=searcher.search(booleanQuery,MAX_HITS);
			}
			
			if (topDocs==null)
			{
				return listId;
			}
			
			System.out.println("totalHits "+topDocs.totalHits);
			Set<Integer> set=new HashSet<Integer>();
			for (ScoreDoc scoreDoc : topDocs.scoreDocs) 
			{
				Document document =searcher.doc(scoreDoc.doc); //get document
				int idLine=Integer.parseInt(document.get(DefIndex.FIELD_PATH));
				set.add(idLine);
			}
			listId.addAll(set);
			return listId;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sets no default operator, so the parser keeps the one last set for this field by another
	 * search method, or OR if none was ever set.
	 */
	public List<Long> reqListID(String field,String text)
	{
		try
		{
			System.out.println("searchAndGetListID:"+field+" : "+text);
			List<Long> listId = new ArrayList<>();
			
			QueryParser queryParser = parsers.get(field);
			if (queryParser==null)
			{
				queryParser = new QueryParser(field, analyzer);
				parsers.put(field, queryParser);
			}
			Query query = queryParser.parse(text);
			TopDocs topDocs=searcher.search(query,MAX_HITS);
			System.out.println("totalHits "+topDocs.totalHits);
			Set<Long> set=new HashSet<Long>();
			for (ScoreDoc scoreDoc : topDocs.scoreDocs) 
			{
				Document document =searcher.doc(scoreDoc.doc); //get document
				long idDoc=Long.parseLong(document.get(DefIndex.FIELD_ID));
				set.add(idDoc);
			}
			listId.addAll(set);
			return listId;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * True when the current reader holds at least one document with this id; any failure gives
	 * false.
	 */
	public boolean canContainEntity(int indexID)
	{
		try 
		{
			//the id field is indexed as a long, so it needs a long range
			Query q1=NumericRangeQuery.newLongRange(DefIndex.FIELD_ID,
					(long)indexID, (long)indexID,true,true);
			TopDocs topDocs=searcher.search(q1,1);
			if (topDocs.totalHits<=0)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch (Exception e) 
		{
			return false;
		}
	}	
	
	/**
	 * Returns the FIELD_ID of the first match, or -1 when there is no match or a failure occurs.
	 */
	public long reqEntity_IndexID(String taName,int lineID)
	{
		try 
		{
			BooleanQuery booleanQuery = new BooleanQuery();

			addRangeClause(booleanQuery,DefIndex.FIELD_NAME,
					           taName,taName,BooleanClause.Occur.MUST);
			addRangeClause(booleanQuery,DefIndex.FIELD_PATH,
					           lineID,lineID,BooleanClause.Occur.MUST);

			TopDocs topDocs=searcher.search(booleanQuery,1);
			if (topDocs.totalHits<=0)
			{
				return -1;
			}
			
			Document document =searcher.doc(topDocs.scoreDocs[0].doc);
			
			return Long.parseLong(document.get(DefIndex.FIELD_ID));
		}
		catch (Exception e) 
		{
			return -1;
		}
	}

	//returns {0 if the indexed doc is older than date else -1, index id, creation date}
	public long[] reqEntity_IndexInfo(String taName,int lineID,long date)
	{
		// Entry 0 becomes 0 only when the document is older; for example, a stored date of 1000
		// with date 2000 gives {0, id, 1000}.
		long res[]={-1,-1,-1};
		try 
		{
			BooleanQuery booleanQuery = new BooleanQuery();

			addRangeClause(booleanQuery,DefIndex.FIELD_NAME,
					           taName,taName,BooleanClause.Occur.MUST);
			addRangeClause(booleanQuery,DefIndex.FIELD_PATH,
					           lineID,lineID,BooleanClause.Occur.MUST);
			
			TopDocs topDocs=searcher.search(booleanQuery,1);
			if (topDocs.totalHits>0)
			{
				Document document =searcher.doc(topDocs.scoreDocs[0].doc);
				
				long indID=Long.parseLong(document.get(DefIndex.FIELD_ID));
				// Without a stored FIELD_DATE_CREA this parse throws before res is filled, so the
				// result stays {-1,-1,-1}.
				long dDoc=Long.parseLong(document.get(DefIndex.FIELD_DATE_CREA));
				res[1]=indID;
				res[2]=dDoc;
				if (dDoc<date )
				{
					res[0]=0;
				}
			}
		}
		catch (Exception e) 
		{
		}
		return res;
	}
	
	public Document reqDoc(int indID)
	{
		try 
		{
			BooleanQuery booleanQuery = new BooleanQuery();

			// The int id is widened to Long so that addRangeClause builds the long range that
			// FIELD_ID needs.
			addRangeClause(booleanQuery,DefIndex.FIELD_ID,
					           Long.valueOf(indID),Long.valueOf(indID),BooleanClause.Occur.MUST);
			
			TopDocs topDocs=searcher.search(booleanQuery,1);
			if (topDocs.totalHits<=0)
			{
				return null;
			}
			
			return searcher.doc(topDocs.scoreDocs[0].doc);
		}
		catch (Exception e) 
		{
			return null;
		}
	}

	public Document reqDoc(String taName,int lineID)
	{
		try 
		{
			BooleanQuery booleanQuery = new BooleanQuery();

			addRangeClause(booleanQuery,DefIndex.FIELD_NAME,
					           taName,taName,BooleanClause.Occur.MUST);
			addRangeClause(booleanQuery,DefIndex.FIELD_PATH,
					           lineID,lineID,BooleanClause.Occur.MUST);

			TopDocs topDocs=searcher.search(booleanQuery,1);
			if (topDocs.totalHits<=0)
			{
				return null;
			}
			
			return searcher.doc(topDocs.scoreDocs[0].doc);
		}
		catch (Exception e) 
		{
			return null;
		}
	}

	public void doDisplayAllDoc() 
	{
		try 
		{
			// Only ids from 0 to idCounter are listed, at most 10000 of them.
			Query q1=NumericRangeQuery.newLongRange(DefIndex.FIELD_ID,
					0l, idCounter,true,true);
			TopDocs topDocs=searcher.search(q1,MAX_HITS);
			if (topDocs.totalHits>0)
			{
				for (ScoreDoc scoreDoc : topDocs.scoreDocs) 
				{
					Document document =searcher.doc(scoreDoc.doc); //get document
					
					long idDoc=Long.parseLong(document.get(DefIndex.FIELD_ID));
					System.out.println( idDoc+" "+document.get(DefIndex.FIELD_NAME)+" "+document.get(DefIndex.FIELD_PATH));
					System.out.println("-----------------"+document.get(DefIndex.FIELD_DATA));
					System.out.println("------------------------------------------------------");
				}					
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	
	public static void main(String[] args) throws Exception
	{
		runDemo();
	}

	/**
	 * Five seconds gives the writer thread time to write and commit; reopenReader then sees
	 * needReopen and opens a reader that contains the new document.
	 */
	private static void runDemo() 
	{
		EntityIndexer index=new EntityIndexer("C:/tmp/index",
				1,true);
		index.doResetIndex();
		
		index.doAddEntity(DefIndex.FIELD_DATA,"co con chim non tren",1);
		
		ThreadManager.doSleep(5000);
		index.reopenReader();
		List<Long> l=index.reqListID(DefIndex.FIELD_DATA,"chim");
		System.out.println(l.size());
		index.doClose();
		
	}

}
