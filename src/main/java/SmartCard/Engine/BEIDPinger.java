/*
 * Polls the smart card readers on a background thread and reports state changes to a delegate that
 * the caller supplies. The constructor builds the delegate from an object and a method name, then
 * starts the thread. On each pass, run calls PingResult, compares its result with curStatus, and
 * invokes the delegate with the new status and curTerminal only when the two differ. RePing forces
 * the next report, and ExitApi stops the loop. A trial connect decides whether a card is an eID,
 * and the outcome is cached in static fields that every instance shares.
 */
package SmartCard.Engine;

import BaseUtils.Delegator;
import BaseUtils.ErrorDisplayer;
import BaseUtils.IDelegate;

import be.belgium.eid.eidlib.BeID;

import java.util.List;

import javax.smartcardio.CardTerminal;

public class BEIDPinger implements Runnable {

                                        /**
                                         * Created and started once by the constructor; ExitApi
                                         * waits for its loop to end and then interrupts it.
                                         */
                                        private Thread pingThread;
                                        /**
                                         * Pause after each poll; together with the time the poll
                                         * itself takes, it sets how quickly a change reaches the
                                         * delegate.
                                         */
                                        private long sleepTime = 100; // ms
                                        
                                        private IDelegate pingSmartCardDlg = null;
                                        /**
                                         * Last status handed to the delegate. PingResult never
                                         * returns IGNORE, so the first poll always produces a
                                         * report. The field is volatile because RePing writes it
                                         * from another thread.
                                         */
                                        private volatile Enum_PingInfo curStatus = Enum_PingInfo.SCARD_STATE_IGNORE;
                                        /**
                                         * Written by PingResult while it scans and then passed to
                                         * the delegate. It holds the eID reader on PRESENT_EID and
                                         * the last reader in the list on EMPTY or UNKNOWN. It is
                                         * left unchanged when no readers are found.
                                         */
                                        private CardTerminal curTerminal = null;
                                        /**
                                         * Loop condition of run; the constructor sets it before
                                         * the thread starts, and ExitApi clears it.
                                         */
                                        volatile boolean automaticPing = false;
                                        /**
                                         * True whenever run is not inside its loop; ExitApi spins
                                         * on it to learn that the loop has ended.
                                         */
                                        volatile boolean automaticPingStopped = true;
                                        
                                        @Override
                                        protected void finalize() throws Throwable {
                                                                        // Stops polling when the object is finalised, in
                                                                        // case ExitApi was never called.
                                                                        ExitApi();
                                                                        super.finalize();
                                                                        }
                                        
                                        // PUBLIC METHODS
                                        public BEIDPinger(Object obj,String funcName) throws Exception {
                                        // automaticPing must be true before start, or run would
                                        // skip its loop and return at once. An
                                        // UnsatisfiedLinkError or Exception raised here is logged,
                                        // the pinger is shut down, and the error is rethrown to
                                        // the caller.
                                        try {
                                                    automaticPing=true;
                                                    Delegator delegator = new Delegator(IPingSmartCard.class);
                                                    // The built delegate is what run invokes with each
                                                    // new status and the current terminal.
                                                    pingSmartCardDlg = delegator.build(obj,funcName);
                                                    pingThread = new Thread(this);
                                                    pingThread.start();
                                        } catch (UnsatisfiedLinkError err) {
                                                                                ErrorDisplayer.Write(err.getMessage());
                                                                                ExitApi();
                                                                                throw(err);
                                                                                }
                                            catch (Exception err) {
                                                                            ErrorDisplayer.Write(err);
                                                                            ExitApi();
                                                                            throw(err);
                                            }
                                            
                                        }
                                        /**
                                         * Clears the loop flag, spins until run reports it has
                                         * left the loop (unless called on the poll thread itself,
                                         * from the delegate), and then interrupts the thread.
                                         */
                                        public void ExitApi(){
                                            // Cleared first, so the loop's next check of its
                                            // condition ends it.
                                            automaticPing = false;
                                            try{
                                                // wait until the ping loop has finished
                                                while(automaticPingStopped == false && Thread.currentThread() != pingThread);
                                                // Normally the loop has already ended by this point.
                                                // When ExitApi is called from the delegate, the
                                                // interrupt makes the next Thread.sleep throw at
                                                // once; its catch logs the exception, and the loop
                                                // then ends because automaticPing is false.
                                                pingThread.interrupt();
                                            }catch(Exception err){
                                                ErrorDisplayer.Write(err);
                                                
                                            }
                                        }
                                        public  void  RePing(){
                                            // PingResult yields UNAWARE only when it fails before
                                            // classifying anything. The next poll therefore
                                            // differs from this value, and the delegate is called
                                            // again with the current state even if nothing
                                            // changed.
                                            curStatus = Enum_PingInfo.SCARD_STATE_UNAWARE;
                                        }
                                        //THREADING METHODS
                                        @Override
                                        public void run(){
                                            // Marks the loop as running, which ExitApi's wait
                                            // depends on.
                                            automaticPingStopped = false;
                                            Enum_PingInfo newStatus = Enum_PingInfo.SCARD_STATE_UNAWARE;
                                            try {
                                                while(automaticPing == true) {
                                                    // One poll per pass; the delegate runs on this same
                                                    // thread, so a slow delegate delays the next poll.
                                                    newStatus = PingResult();
                                                    if(newStatus != curStatus) {
                                                        curStatus = newStatus;
                                                        try {
                                                            pingSmartCardDlg.invoke(curStatus,curTerminal);
                                                        } catch (Exception err) {
                                                                                    ErrorDisplayer.Write(err);
                                                                                    // PingResult never returns ERROR, so a failed report
                                                                                    // is retried on every later poll for as long as the
                                                                                    // delegate keeps throwing.
                                                                                    curStatus = Enum_PingInfo.SCARD_STATE_ERROR;
                                                                                }
                                                    }
                                                    try {
                                                            Thread.sleep(sleepTime);
                                                        } catch (Exception err) {
                                                                                // An interrupt here, for example from ExitApi, is
                                                                                // logged, and the loop then re-checks automaticPing.
                                                                                ErrorDisplayer.Write(err);
                                                                                }
                                                }
                                            }
                                            catch(Exception err){ErrorDisplayer.Write(err);}
                                            // Reached on a normal exit and after any Exception
                                            // escapes the loop, so ExitApi's wait ends in both
                                            // cases.
                                            automaticPingStopped=true;
                                        }
                                        // remembers that the inserted card was already recognised as an eID card, and in which reader
                                        private static boolean isEID=false;
                                        /**
                                         * Static, so the cache is shared by all pingers; eidReader
                                         * names the reader whose card last passed the trial
                                         * connect.
                                         */
                                        private static String eidReader=null;
                                        /**
                                         * Scans readers in list order and returns as soon as a
                                         * card connects as an eID, giving PRESENT_EID. Otherwise
                                         * it gives UNKNOWN if any reader held a card, EMPTY if
                                         * none did, or NOCARDREADERSFOUND. For example, reader A
                                         * holding a card that is not an eID and an empty reader B
                                         * give UNKNOWN, with curTerminal left at B.
                                         */
                                        private Enum_PingInfo PingResult() throws Exception {
                                                Enum_PingInfo pingInfo = Enum_PingInfo.SCARD_STATE_UNAWARE;
                                                List<CardTerminal> readerList = null;
                                            try {
                                                    try{
                                                        // A failure to list the readers is treated the same
                                                        // as having no readers.
                                                        readerList = BeID.getSmartCardReaders();
                                                        }catch(Exception ex){
                                                            readerList=null;
                                                        }
                                                    if(readerList!=null&&readerList.isEmpty() == false){
                                                    // Result that stands when every terminal in the list
                                                    // lacks a card.
                                                    pingInfo = Enum_PingInfo.SCARD_STATE_EMPTY;
                                                    boolean isCurCardEID=false;
                                                    for (int i=0;i<readerList.size();i++) {
                                                                                curTerminal = readerList.get(i);
                                                                                if(curTerminal.isCardPresent() == true) {
                                                                                                                            isCurCardEID=false;
                                                                                                                            try
                                                                                                                            {   if(isEID == false || !curTerminal.getName().equals(eidReader))
                                                                                                                                                                {
                                                                                                                                                                // A test connect to check the card. If it throws,
                                                                                                                                                                // the card is reported as UNKNOWN and isEID is left
                                                                                                                                                                // as it was.
                                                                                                                                                                BeID card = new BeID(curTerminal.getName(),false);
                                                                                                                                                                card.connect();
                                                                                                                                                                isEID = true;
                                                                                                                                                                eidReader = curTerminal.getName();
                                                                                                                                                                isCurCardEID=true;
                                                                                                                                                                // Disconnects straight away, because only the
                                                                                                                                                                // success of connect matters here.
                                                                                                                                                                card.disconnect();
                                                                                                                                                                }
                                                                                                                                                                else
                                                                                                                                                                {
                                                                                                                                                                    // A card already recognised in this reader is not reconnected,
                                                                                                                                                                    // which avoids a connect on every 100 ms poll.
                                                                                                                                                                    isCurCardEID = true;
                                                                                                                                                                }
                                                                                                                                                                }
                                                                                                                                catch(Exception err){}
                                                                                                                            // The first eID found ends the scan, so readers
                                                                                                                            // after it are not examined and curTerminal stays on
                                                                                                                            // that reader.
                                                                                                                            if(isCurCardEID == true) {
                                                                                                                                                        pingInfo = Enum_PingInfo.SCARD_STATE_PRESENT_EID;
                                                                                                                                                        return pingInfo;
                                                                                                                                                        }
                                                                                                                            // A later reader can still raise this to
                                                                                                                            // PRESENT_EID, while an empty later reader leaves it
                                                                                                                            // at UNKNOWN.
                                                                                                                            pingInfo = Enum_PingInfo.SCARD_STATE_UNKNOWN;
                                                                                                                            }
                                                                                else {
                                                                                              // Any empty reader clears the cache. With reader A
                                                                                              // empty and reader B holding an eID card, each poll
                                                                                              // clears the cache at A and reconnects at B.
                                                                                              isEID=false;
                                                                                }
                                                                                
                                                                            }
                                                    }
                                                    else{
                                                          // With no readers there can be no cached card
                                                          // either.
                                                          isEID=false;
                                                          pingInfo = Enum_PingInfo.SCARD_STATE_NOCARDREADERSFOUND;
                                                          }
                                            }
                                            catch(Exception err) {
                                                // An error in the middle of the scan returns
                                                // whatever status was set so far, for example EMPTY
                                                // if a later isCardPresent call throws.
                                                ErrorDisplayer.Write(err);
                                            }
                                            return pingInfo;
                                        }
                                        
                                    }
