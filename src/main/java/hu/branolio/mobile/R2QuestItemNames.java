/*
 * Looks up item names by id without making the caller wait. name answers from an access-ordered
 * cache, or queues the id and returns null. A single background task drains the queue in batches:
 * it reads a tab-separated table from a Source and stores the results. The cache and the queue
 * sets are guarded by this object's monitor, and only the table read runs outside it. A name
 * becomes visible to a later call once its batch has been stored.
 */
package hu.branolio.mobile;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class R2QuestItemNames {
    interface Source { InputStream open() throws IOException; }
    /**
     * Access order together with the eviction loop in loadBatches makes this a least-recently-used
     * cache of at most CACHE_LIMIT entries. Ids missing from the table are stored with a null
     * value, so they are not requested again.
     */
    private final LinkedHashMap<Integer,String> ready=new LinkedHashMap<>(128,.75f,true);
    private final LinkedHashSet<Integer> pending=new LinkedHashSet<>();
    private final HashSet<Integer> inFlight=new HashSet<>();
    /**
     * scheduled is true while a loadBatches task is submitted or running, so at most one task
     * drains the queue at a time.
     */
    private final Executor worker; private boolean scheduled;
    static final int BATCH_LIMIT=128, CACHE_LIMIT=1024, BYTE_LIMIT=16*1024*1024;
    R2QuestItemNames(Executor worker){
        if(worker==null) throw new IllegalArgumentException("Missing name worker");
        this.worker=worker;
    }
    /**
     * The daemon thread lets the process exit without the executor being shut down.
     */
    R2QuestItemNames(){this(Executors.newSingleThreadExecutor(r->{
        Thread thread=new Thread(r,"R2QuestNames"); thread.setDaemon(true); return thread;}));}

    synchronized String name(Source source,int id){
        if(source==null||id<1||id>2000000) return null;
        if(ready.containsKey(id)) return ready.get(id);
        // Once BATCH_LIMIT ids are queued, new ids are dropped instead of queued. A later call can
        // request them again.
        if(inFlight.contains(id)||pending.size()>=BATCH_LIMIT&&!pending.contains(id)) return null;
        pending.add(id);
        if(!scheduled){
            scheduled=true;
            // Every id in the drained batches is read from the source captured here, even ids
            // queued by calls that passed another source. If the executor rejects the task, the
            // flag is reset so the next call tries scheduling again, and the id stays pending.
            try{worker.execute(()->loadBatches(source));}
            catch(RuntimeException rejected){scheduled=false;}
        }
        return null;
    }
    /**
     * Returns true for ids never requested, and false for ids cached with a null name.
     */
    synchronized boolean pending(int id){return !ready.containsKey(id);}
    synchronized int size(){return ready.size();}
    synchronized int queued(){return pending.size()+inFlight.size();}

    private void loadBatches(Source source){while(true){
        LinkedHashSet<Integer> batch;Map<Integer,String> loaded=null;
        synchronized(this){
            // scheduled is cleared under the same lock that checks for an empty queue, so an id
            // queued after this point always schedules a new task.
            if(pending.isEmpty()){scheduled=false;return;}
            batch=new LinkedHashSet<>(pending);pending.clear();inFlight.addAll(batch);
        }
        // A failure discards the whole batch. Its ids leave inFlight uncached, so they can be
        // requested again.
        try{loaded=readBatch(source,batch);}catch(Exception ignored){}
        synchronized(this){
            if(loaded!=null){
                ready.putAll(loaded);
                // Removes the first key in access order, which is the least recently used entry.
                while(ready.size()>CACHE_LIMIT){Iterator<Integer> iterator=ready.keySet().iterator();iterator.next();iterator.remove();}
            }
            inFlight.removeAll(batch);
        }
    }}
    private static Map<Integer,String> readBatch(Source source,Set<Integer> wanted)throws IOException{
        Map<Integer,String> cleaned=new LinkedHashMap<>();
        HashSet<Integer> remaining=new HashSet<>(wanted);
        // Pre-filling with null makes ids that are never found get cached as absent.
        for(Integer id:wanted)cleaned.put(id,null);
        try(InputStream raw=new LimitedInput(source.open());
            BufferedReader reader=new BufferedReader(new InputStreamReader(raw,
                    StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)),32*1024)){
            String line;int rows=0;
            while((line=reader.readLine())!=null){
                // Reject tables with too many rows or oversized lines.
                if(++rows>150_000||line.length()>4096)throw new IOException("Name table exceeds bounds");
                if(line.isEmpty())continue;
                int start=line.indexOf('\t'),end=start<0?-1:line.indexOf('\t',start+1);
                // A row needs an id of 1 to 7 characters before the first tab and a non-empty name
                // before a second tab. For example, "42\tRope\t…" gives start 2, end 7 and name
                // "Rope". A malformed row met before every wanted id is found fails the whole
                // batch.
                if(start<1||start>7||end<=start+1)throw new IOException("Invalid item-name row");
                int id;
                try{id=Integer.parseInt(line.substring(0,start));}
                catch(NumberFormatException exception){throw new IOException("Invalid item id",exception);}
                if(id<1||id>2000000)throw new IOException("Invalid item id");
                if(remaining.remove(id)){
                    String name=line.substring(start+1,end);
                    if(name.length()>512)throw new IOException("Item name too long");
                    for(int i=0;i<name.length();i++)if(Character.isISOControl(name.charAt(i)))throw new IOException("Invalid item name");
                    cleaned.put(id,name);
                }
                // Reading stops once all wanted ids are found, so the rows after that point are
                // never checked.
                if(remaining.isEmpty())break;
            }
            if(rows==0)throw new IOException("Empty item-name table");
        }
        return cleaned;
    }

    private static final class LimitedInput extends FilterInputStream {
        /**
         * Counts the bytes actually read. The -1 end-of-stream result and zero-length reads add
         * nothing.
         */
        private int total;
        LimitedInput(InputStream in)throws IOException{super(in);if(in==null)throw new IOException("Missing item-name stream");}
        private void count(int read)throws IOException{
            if(read<=0)return;
            total+=read;
            if(total>BYTE_LIMIT)throw new IOException("Item-name byte bound");
        }
        @Override public int read()throws IOException{int value=in.read();if(value>=0)count(1);return value;}
        @Override public int read(byte[] buffer,int offset,int length)throws IOException{
            int read=in.read(buffer,offset,length);
            count(read);
            return read;
        }
    }
}
