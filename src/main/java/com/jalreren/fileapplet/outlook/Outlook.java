/*
 * Uses JACOB COM automation against a running Outlook to save the mails selected in the active
 * explorer, or chosen attachments of them, into one shared temp folder, and returns those files.
 * saveSelectedOutlookMails walks the selection and may wrap each item in an HIRedemption safe
 * item. It asks getAttachments for attachments that match a name filter or, with no filter on
 * Outlook 14 and above, for those selected in the active window; when none are saved it falls back
 * to getMail, which stores the whole mail as a .msg file. Each saved file can be announced to the
 * hosting page through a javascript dropOutlook(...) URL. The cached Outlook version and the temp
 * folder are static and shared by every call, and each COM handle is released in a finally block.
 */
package com.jalreren.fileapplet.outlook;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.applet.AppletContext;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stateless apart from two lazily set static fields; every member is static, so callers never
 * create an instance.
 */
public class Outlook {
      
   /**
    * Parsed once per JVM from Application.Version and left null until a read succeeds;
    * getAttachments compares it against 14.0 to choose how attachments are picked.
    */
   private static Double msOutlookVersion = null;
   /**
    * Single directory that holds every saved mail and attachment for the life of the JVM;
    * getTmpFolder creates it on first use.
    */
   private static File tmpFolder = null;
   
   /**
    * Returns the shared temp directory, creating it on the first call; if creation fails, the
    * error is printed, null is returned, and the next call tries again.
    */
   public static File getTmpFolder() {
      if (tmpFolder == null) {
         try {                   
            // createTempFile only reserves a unique name with the prefix "dor" in the system temp
            // directory; the file is then deleted and a directory is made under that same name.
            tmpFolder = File.createTempFile("dor",""); 
            tmpFolder.delete();
            tmpFolder.mkdir();
            // deleteOnExit removes entries in reverse order of registration. The files inside,
            // which are registered later, are therefore deleted before this folder, so the folder
            // is empty by the time its own deletion runs.
            tmpFolder.deleteOnExit();
         } catch (Exception e) {
            System.out.println("getTmpFolder() - Error " + e.getMessage());
         }
      }
      return Outlook.tmpFolder;
   }
   
   /**
    * get .msg files and attachment files from the selected Outlooks emails  
    * 
    * the given filenames are matched against the attachment filenames of the selected emails;
    * if no filenames are given, the attachments selected in the active window are saved
    *  
    * @param appletContext used to call javascript to announce dropped outlook file(s)
    * @param filenames filename filter --> could be null/empty or one or more attachment filenames
    * @param useAppletContext if true the dropOutlook() JavaScript method will be called to announce the dropped outlook file(s)
    * @return msg file(s) or attachment file(s) from selected outlook email(s)
    * @throws Exception
    */
   public static File[] saveSelectedOutlookMails(AppletContext appletContext, String[] filenames, boolean useAppletContext) throws Exception {
          
      // Without the native bridge no COM call can work, so an empty array is returned instead of
      // an exception.
      if (!LibraryLoader.load()) {
         log("saveSelectedOutlookMails() - JACOB DLL konnte nicht geladen werden!");
         return new File[]{};
      }  
      
      // Stays null until the selection has been read; any failure before that point is rethrown,
      // so the conversion at the end never sees null.
      ArrayList<File> retArray = null;
      
      // outlook objects
      ActiveXComponent outlook = null;             // activex handle on outlook
      Dispatch explorer = null;
      Dispatch selection = null;
      Variant count = null;
      
      // optional HIRedemption objects
      ActiveXComponent rdoSession = null;
      Dispatch olSessionDisp = null;
      Variant mapiobjectOL = null;
      
      // filelist
      ArrayList<String> fileList = new ArrayList<String>();
      // Null and blank entries are dropped, while order and duplicates are kept; for example
      // {"a.pdf", " ", null} gives ["a.pdf"]. getAttachments removes each name once it is saved,
      // and the list is shared by all selected mails, so a name matched in one mail is not matched
      // again in a later one.
      if (filenames != null && filenames.length > 0) {
         for (int i=0; i<filenames.length; i++) {
            if (filenames[i] != null && filenames[i].trim().length() > 0) {
               fileList.add(filenames[i]);
               System.out.println("saveSelectedOutlookMails() - File : " + filenames[i]);
            }
         }
      }
      
      try {
                
         // Connects to Outlook.Application through COM; every handle derived from it is released
         // in the outer finally.
         outlook = new ActiveXComponent("Outlook.Application");
         
         // read application version from outlook only one time
         if (msOutlookVersion == null) {
            // A failure while reading or parsing is only printed and leaves the version null, so a
            // later call tries again.
            try {
              Variant version = outlook.getProperty("Version");           
              if (version != null) {
                 System.out.println("Outlook.Application.Version="+version.getString());      
                 NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
                 // The English locale fixes the dot as decimal separator, and parsing stops at the
                 // first character that cannot continue the number; for example "16.0.5000.1000"
                 // gives 16.0.
                 msOutlookVersion = numberFormat.parse(version.getString()).doubleValue();
                 version.safeRelease();
              } else {
                 System.out.println("Can't read Application.Version Property");
              }
            } catch(Exception e) {
               System.out.println(e);
            }              
         }
                  
         // Hier werden ALLE "markierten" Outlook eMails ermittelt
         explorer = Dispatch.get(outlook, "ActiveExplorer").toDispatch(); 
         // Selection and Count belong to the explorer; the loop below uses them as a 1-based COM
         // collection.
         selection = Dispatch.get(explorer, "Selection").toDispatch(); 
         count = Dispatch.get(selection, "Count");
         
         retArray = new ArrayList<File>();
         // Indices run from 1 to Count, inclusive, as COM collections require; Count is read again
         // on every pass.
         for (int mailIndex = 1; mailIndex <= count.getInt(); mailIndex++) {
            Dispatch mailItem = null;
            boolean useHIRedemption = false;
            try {
               mailItem = Dispatch.call(selection, "Item", new Variant(mailIndex)).toDispatch(); 
               
               // try to create a HIRedemption-SafeMailItem out of the Outlook Item
               try {
                  // If HIRedemption is not registered, this constructor throws and the plain
                  // Outlook item stays in use. On success the original dispatch is released and
                  // mailItem refers to the wrapper, so the finally below releases the wrapper.
                  ActiveXComponent safeMailItem = new ActiveXComponent("HIRedemption.HISafeMailItem");
                  Dispatch.put(safeMailItem, "Item", mailItem);
                  mailItem.safeRelease();
                  mailItem = safeMailItem;
                  safeMailItem = null;
                  useHIRedemption = true;
               }
               catch (Exception x) {
                  System.out.println("can't load HIRedemtion.HISafeMailItem");
               }      
               
               // Created once per call, and only after the first mail was wrapped. If the
               // constructor throws, rdoSession stays null and the next wrapped mail tries again.
               if (useHIRedemption && rdoSession == null) {
                  // RDO session bound to the MAPI session of Outlook, made once for all mails
                  try {
                     rdoSession = new ActiveXComponent("HiRedemption.HiRDOSession");
                     olSessionDisp = Dispatch.get(outlook, "Session").getDispatch();
                     mapiobjectOL = Dispatch.get(olSessionDisp, "MAPIOBJECT");
                     Dispatch.put(rdoSession, "MAPIOBJECT", mapiobjectOL);
                     log("initRdoSession() - Session.MAPIOBJECT = Application.Session.MAPIOBJECT");
                  } catch (Exception x) {
                     System.out.println("can't load HIRedemtion.HiRDOSession");
                  }                
               }                       
               
               // emptyFileList is evaluated per mail. Once earlier mails have consumed every
               // filter name, later mails are treated as unfiltered and go to the active-window
               // branch on Outlook 14 and above.
               List<File> attachments = getAttachments(fileList, fileList.isEmpty(), useAppletContext, appletContext, useHIRedemption, rdoSession, outlook, explorer, mailItem);
               for (File file : attachments) {
                  retArray.add(file);
               }
               
               // When no attachment was saved, the mail itself is stored. The files already
               // collected in this call are passed in, so a second mail with the same subject gets
               // a numbered name rather than the first one's path.
               if (attachments == null || attachments.size() == 0) {
                  retArray.add(getMail(useAppletContext, appletContext, useHIRedemption, mailItem, retArray));               
               }               
            } catch (Exception thrEx) {
               // Rethrown unchanged; the finally still releases this mail's item before the error
               // leaves the loop.
               throw thrEx;
            } finally {
               // Runs for every mail, including the failing one, so a COM reference is never kept
               // past its iteration.
               if (mailItem != null) {
                  mailItem.safeRelease(); 
                  mailItem = null;
               }      
            }
           
         }         
      } catch (Exception thrEx) {
         throw thrEx;
      } finally {         
         // Released roughly in reverse order of acquisition, after the loop or after an error, so
         // Outlook is never left holding references from this call.
         if (mapiobjectOL != null) {
            mapiobjectOL.safeRelease();
            mapiobjectOL = null;
         }
         if (olSessionDisp != null) {
            olSessionDisp.safeRelease();
            olSessionDisp = null;  
         }
         if (rdoSession != null) {
            rdoSession.safeRelease();
            rdoSession = null;
         }         
         if (count != null) {
            count.safeRelease();           
            count = null;
         }         
         if (selection != null) {
            selection.safeRelease();
            selection = null;
         }           
         if (explorer != null) {
            explorer.safeRelease();
            explorer = null;
         }        
         if (outlook != null) {
            outlook.safeRelease();
            outlook = null;
         }
      }      
      
      // The list order is selection order, with each mail's attachments, or its .msg file, in the
      // order they were saved.
      File[] retFiles = new File[retArray.size()];
      retFiles = retArray.toArray(retFiles);
      return retFiles;
   }  
   
   /**
    * get attachments with the names in filelist
    * 
    * @param fileList filter-list of attachment file names to be extracted from selected outlook email(s)
    * @param emptyFileList if true the attachments selected in the active window are saved
    * @param announceOutlookDrop if dropped outlook files should be announced JS call dropOutlook(...) 
    * @param appletContext used if needed for announceOutlookDrop
    * @param useHIRedemption contains whether GetMessageFromMsgFile mechanism can be used to extract attachments
    * @param rdoSession contains the initialized HIRedemption Session or null if HIRedemption will not be used
    * @param outlook contains the initialized Outlook Application instance
    * @param explorer active Outlook explorer
    * @param mailItem mail item whose attachments are read
    * @return saved attachment files
    */
   private static List<File> getAttachments(ArrayList<String> fileList, boolean emptyFileList, boolean announceOutlookDrop, AppletContext appletContext, boolean useHIRedemption, ActiveXComponent rdoSession, Dispatch outlook, Dispatch explorer, Dispatch mailItem) {
      // Every COM value read below is released in the single finally at the end, including on the
      // early returns from the window checks.
      Dispatch window = null;
      Variant currentItem = null;
      Variant senderName = null;
      Variant senderEMailAddress = null;
      Variant subject = null;
      Variant body = null;
      Variant receivedTime = null;
      Variant saveResult = null;
      Dispatch attachments = null;
      Variant attachmentCount = null;
      
      ArrayList<File> retArray = new ArrayList<File>();

      try {
         
         // get Sender, Subject, Body, ReceivedDate
         try {
            // SenderName can fail for some item types; the failure is only printed and the name is
            // sent as an empty string later.
            senderName = Dispatch.get(mailItem, "SenderName");
         } catch (Exception x) {
            System.out.println("SenderName " + x);
         }
         senderEMailAddress = null;
         // Subject and Body are read without a guard, so a failure here leaves the method and
         // reaches the caller, which rethrows it.
         subject = Dispatch.get(mailItem, "Subject");
         body = Dispatch.get(mailItem, "Body"); 
         try {
            receivedTime = Dispatch.get(mailItem, "ReceivedTime");
         } catch (Exception x) {
            System.out.println("ReceivedTime " + x);
         }
         // Used later both for the date and time strings in the announcement and as the
         // modification time of each saved file.
         Date receivedDate = receivedTime != null ? receivedTime.getJavaDate() : null;
         
         // sender email address is only read via HIRedemption
         try {
            if (useHIRedemption) {
               // The sender address is only requested from the HIRedemption wrapper; for a plain
               // Outlook item it stays null and is announced as an empty string.
               senderEMailAddress = Dispatch.get(mailItem, "SenderEmailAddress");
            }
         } catch (Exception x) {
            System.out.println("SenderEmailAddress " + x);
         }
         
         // --- save selected outlook attachments in a temp folder ---
         if (!(msOutlookVersion < 14.0) && emptyFileList) {
            
            // get active attachments and save them              
            window = Dispatch.get(outlook, "ActiveWindow").toDispatch();
            // A zero native pointer means there is no active window; then no attachment is
            // selected and the empty list makes the caller save the whole mail.
            if (window.m_pDispatch == 0) {
               return retArray;
            } else {
              // An early return from either check still runs the finally, which releases window
              // and currentItem.
              currentItem = Dispatch.get(window, "Class");
              int currentItemType = currentItem.getInt();
              if (currentItemType != 35) {
                 // attachment selection is only read from windows of class 35
                 return retArray;
              }
            }

            // read the selected attachments of the active window
            attachments = Dispatch.get(window, "AttachmentSelection").toDispatch();
            // Only the attachments highlighted in the active window are read here; the name filter
            // plays no part in this branch.
            attachmentCount = Dispatch.get(attachments, "Count");
            
            
            // Every selected attachment is saved. On Outlook below 14 an unfiltered call goes to
            // the else branch, where nothing is saved, so the caller stores the whole mail.
            for (int attachmentIndex=1; attachmentIndex<=attachmentCount.getInt(); attachmentIndex++) { 
               Dispatch attachmentItem = null;
               Variant fileNameVariant = null;
               Variant attachmentSaveResult = null;
               try {
                  attachmentItem = Dispatch.call(attachments,"Item",new Variant(attachmentIndex)).toDispatch();                
                  fileNameVariant = Dispatch.get(attachmentItem, "FileName");                  
                  String fileName = fileNameVariant.toString();
                  // getTmpFile keeps only the last path element of the name and throws
                  // IllegalArgumentException when it resolves outside the folder; that exception
                  // is not caught here, so it leaves getAttachments.
                  File tmpFile = getTmpFile(fileName);
                  // Registered after the folder, so the file is deleted on exit before the folder
                  // is.
                  tmpFile.deleteOnExit();
                  attachmentSaveResult = Dispatch.call(attachmentItem, "SaveAsFile", tmpFile.getAbsolutePath()); 
                  retArray.add(tmpFile);
                  // ArrayList.remove(Object) drops only the first equal entry, so a name listed
                  // twice can match one more attachment.
                  fileList.remove(fileName);
                  try {                  
                     SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
                     SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
                     // The three text fields are URL-encoded as UTF-8, so quotes and spaces become
                     // %22 and +, and all five fields are joined with quote-comma-quote. A sender
                     // "Ann Lee" with no address and file "a b.pdf" yields dropOutlook("Ann+Lee",
                     // "", "a+b.pdf", "dd.MM.yyyy", "HH:mm"), with the date and time filled in.
                     String dropOutlookParams = URLEncoder.encode(senderName != null && senderName.getString() != null ? senderName.getString() : "", "UTF-8") 
                                              + "\", \"" + URLEncoder.encode(senderEMailAddress != null && senderEMailAddress.getString() != null ? senderEMailAddress.getString() : "", "UTF-8")
                                              + "\", \"" + URLEncoder.encode(fileName != null ? fileName : "", "UTF-8")
                                              + "\", \"" + (receivedDate != null ? sdfDate.format(receivedDate) : "")
                                              + "\", \"" + (receivedDate != null ? sdfTime.format(receivedDate) : "");
                     if (announceOutlookDrop) {                        
                        System.out.println("UploadThread() - calling javascript dropOutlook() start");                                                                                                                                                     
                        // The page's dropOutlook function gets the five strings through a
                        // javascript: URL. Any exception from encoding, the URL or the call is
                        // swallowed by the empty catch, so a failed announcement never stops the
                        // save.
                        appletContext.showDocument(new URL("javascript:dropOutlook(\"" + dropOutlookParams + "\")"));
                        System.out.println("UploadThread() - calling javascript dropOutlook() end");
                     }
                  } catch (Exception e) {}       
                                         
                  // Sets the file's timestamp to the mail's received time; this is skipped when
                  // SaveAsFile did not create the file.
                  if (receivedDate != null && tmpFile.exists()) { tmpFile.setLastModified(receivedDate.getTime()); }
                  
               } finally {
                  // Per-attachment handles are released on every pass, even when getTmpFile or
                  // SaveAsFile throws.
                  if (attachmentSaveResult != null) {
                     attachmentSaveResult.safeRelease();
                     attachmentSaveResult = null;
                  }
                  if (fileNameVariant != null) {
                     fileNameVariant.safeRelease();
                     fileNameVariant = null;
                  }
                  if (attachmentItem != null) {
                     attachmentItem.safeRelease(); 
                     attachmentItem = null;
                  }  
               }               
             }                                                      
            
         } else {

            // get all attachments            
            attachments = Dispatch.get(mailItem, "Attachments").toDispatch();
            // Without a usable window selection, all of the mail's attachments are read and then
            // filtered by name.
            attachmentCount = Dispatch.get(attachments, "Count");
            
            // save the attachments whose filenames are in the file list
            if (attachmentCount.getInt() > 0 && fileList.size() > 0) {                          
               
               // Only runs when there are attachments and filter names left; otherwise the list
               // stays empty and the caller saves the whole mail.
               for (int attachmentIndex=1; attachmentIndex<=attachmentCount.getInt(); attachmentIndex++) {
                  Dispatch attachmentItem = null;
                  Variant fileNameVariant = null;
                  Variant attachmentSaveResult = null;
                  try {
                     attachmentItem = Dispatch.call(attachments,"Item",new Variant(attachmentIndex)).toDispatch();                                  
                     fileNameVariant = Dispatch.get(attachmentItem, "FileName");
                     String fileName = fileNameVariant.toString();                       
                     // Exact, case-sensitive match of the whole file name; for example the filter
                     // "Report.pdf" does not pick up "report.pdf".
                     if (fileList.contains(fileName)) {
                        File tmpFile = getTmpFile(fileName);
                        tmpFile.deleteOnExit();
                        attachmentSaveResult = Dispatch.call(attachmentItem, "SaveAsFile", tmpFile.getAbsolutePath()); 
                        retArray.add(tmpFile);
                        // Removing the name keeps a later attachment or a later mail from being
                        // saved under the same filter entry again.
                        fileList.remove(fileName);                        
                        try {                  
                           SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
                           SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
                           String dropOutlookParams = URLEncoder.encode(senderName != null && senderName.getString() != null ? senderName.getString() : "", "UTF-8") 
                                                    + "\", \"" + URLEncoder.encode(senderEMailAddress != null && senderEMailAddress.getString() != null ? senderEMailAddress.getString() : "", "UTF-8")
                                                    + "\", \"" + URLEncoder.encode(fileName != null ? fileName : "", "UTF-8")
                                                    + "\", \"" + (receivedDate != null ? sdfDate.format(receivedDate) : "")
                                                    + "\", \"" + (receivedDate != null ? sdfTime.format(receivedDate) : "");
                           if (announceOutlookDrop) {                        
                              System.out.println("UploadThread() - calling javascript dropOutlook() start");                                                                                                                                                     
                              appletContext.showDocument(new URL("javascript:dropOutlook(\"" + dropOutlookParams + "\")"));
                              System.out.println("UploadThread() - calling javascript dropOutlook() end");
                           }
                        } catch (Exception e) {}                                               
                        
                        if (receivedDate != null && tmpFile.exists()) { tmpFile.setLastModified(receivedDate.getTime()); }
                     }
                  } finally {
                     if (attachmentSaveResult != null) {
                        attachmentSaveResult.safeRelease();
                        attachmentSaveResult = null;
                     }
                     if (fileNameVariant != null) {
                        fileNameVariant.safeRelease();
                        fileNameVariant = null;
                     }
                     if (attachmentItem != null) {
                        attachmentItem.safeRelease(); 
                        attachmentItem = null;  
                     }     
                  }                  
               }               
               
                  // msg-Attachments können selbst Attachments haben:
                  // mit HIRedemtion wird die Datei gespeichert und in ein MailItem umgewandelt, dessen Attachments werden dann erneut ausgelesen
                  if (useHIRedemption && fileList.size() > 0) {
                     
                     // Second pass, only with HIRedemption and only while filter names remain:
                     // each attachment ending in .msg, in any letter case, is saved to the temp
                     // folder, opened as a message, and searched by a recursive call that uses the
                     // same shared filter list.
                     for (int attachmentPos=1; attachmentPos<=attachmentCount.getInt(); attachmentPos++) {
                        Dispatch attachmentItem = null;
                        Variant fileNameVariant = null;
                        Variant attachmentSaveResult = null;
                        Dispatch attMailItem = null;
                        try {
                           attachmentItem = Dispatch.call(attachments,"Item",new Variant(attachmentPos)).toDispatch();                                  
                           fileNameVariant = Dispatch.get(attachmentItem, "FileName");
                           String fileName = fileNameVariant.toString();
                           if (fileName.toLowerCase().endsWith(".msg")) {                              
                              File tmpFile = getTmpFile(fileName);
                              tmpFile.deleteOnExit();
                              attachmentSaveResult = Dispatch.call(attachmentItem, "SaveAsFile", tmpFile.getAbsolutePath());
                              // When rdoSession is null or the call fails, the empty catch below
                              // skips this attachment and the loop goes on.
                              attMailItem = Dispatch.call(rdoSession, "GetMessageFromMsgFile", tmpFile.getAbsolutePath()).toDispatch();
                              // Recursion ends once no .msg attachments are nested deeper or no
                              // filter names are left, because the inner else branch then saves
                              // nothing.
                              List<File> msgFileList = getAttachments(fileList, emptyFileList, announceOutlookDrop, appletContext, useHIRedemption, rdoSession, outlook, explorer, attMailItem);
                              // Files found inside the nested message are appended after those
                              // saved from this mail directly.
                              for (File attFile : msgFileList) {
                                 retArray.add(attFile);
                                 fileList.remove(attFile);
                              }
                           }
                        }  catch (Exception e) {
            
                        } finally {
                           // The opened nested message is released first, then the per-attachment
                           // handles, on every pass whether or not an error was swallowed.
                           if (attMailItem != null) {
                              attMailItem.safeRelease();
                              attMailItem = null;
                           }
                           if (attachmentSaveResult != null) {
                              attachmentSaveResult.safeRelease();
                              attachmentSaveResult = null;
                           }
                           if (fileNameVariant != null) {
                              fileNameVariant.safeRelease();
                              fileNameVariant = null;
                           }
                           if (attachmentItem != null) {
                              attachmentItem.safeRelease(); 
                              attachmentItem = null; 
                           }                           
                        }
                     }
                     
                  }              
            }
         }
 
      } finally {
         // Runs on normal return, on the early returns, and when an exception escapes, so each
         // handle read in this method is released exactly once.
         if (attachmentCount != null) {
            attachmentCount.safeRelease();
            attachmentCount = null;
         }
         if (attachments != null) {
            attachments.safeRelease(); 
            attachments = null;
         }         
         if (saveResult != null) {
            saveResult.safeRelease();
            saveResult = null;
         }
         if (receivedTime != null) {
            receivedTime.safeRelease();
            receivedTime = null;
         }
         if (body != null) {
            body.safeRelease();
            body = null;
         }
         if (subject != null) {
            subject.safeRelease();
            subject = null;
         }
         if (senderEMailAddress != null) {
            senderEMailAddress.safeRelease();
            senderEMailAddress = null;
         }         
         if (senderName != null) {
            senderName.safeRelease();
            senderName = null;
         }
         if (currentItem != null) {
            currentItem.safeRelease();
            currentItem = null;
         }
         if (window != null) {
            window.safeRelease();
            window = null;
         }
      }       
      
      return retArray;
   }
   
   /**
    * Saves the whole mail as a .msg file named after its subject, makes sure the name differs from
    * the files already saved in this call, stamps it with the received time, announces it, and
    * returns that one file.
    */
   private static File getMail(boolean announceOutlookDrop, AppletContext appletContext, boolean useHIRedemption, Dispatch mailItem, List<File> savedFiles) {
      Variant senderName = null;
      Variant senderEMailAddress = null;
      Variant subject = null;
      Variant body = null;
      Variant receivedTime = null;
      Variant saveResult = null;
      Dispatch attachments = null;
      Variant attachmentCount = null;

      ArrayList<File> retArray = new ArrayList<File>();

      try {
         
         // get Sender, Subject, Body, ReceivedDate
         // Subject --> Filename
         try {
            // As in getAttachments, a failing SenderName is printed and later sent as an empty
            // string.
            senderName = Dispatch.get(mailItem, "SenderName");
         } catch (Exception x) {
            System.out.println("SenderName " + x);
         }
         senderEMailAddress = null;
         // Subject also supplies the file name; like Body, a failure here is not caught and leaves
         // the method.
         subject = Dispatch.get(mailItem, "Subject");
         body = Dispatch.get(mailItem, "Body"); 
         try {
            receivedTime = Dispatch.get(mailItem, "ReceivedTime");
         } catch (Exception x) {
            System.out.println("ReceivedTime " + x);
         }
         Date receivedDate = receivedTime != null ? receivedTime.getJavaDate() : null;
         
         // sender email address is only read via HIRedemption
         try {
            if (useHIRedemption) {
               senderEMailAddress = Dispatch.get(mailItem, "SenderEmailAddress");
            }
         } catch (Exception x) {
            System.out.println("SenderEmailAddress " + x);
         }      
                       
         // get temp file for active item
         String fileName = toFileName(subject.toString());
         // The file goes directly into the shared temp folder; toFileName has already replaced
         // separators, so the name cannot leave it.
         File tmpFile = new File(getTmpFolder().getPath(), fileName);
         // a mail with the same subject as one saved before in this call gets a numbered name
         for (int i = 2; savedFiles.contains(tmpFile); i++) {
            // Only files saved earlier in this call are checked; for example a second "Hello.msg"
            // becomes "Hello (2).msg" and a third becomes "Hello (3).msg".
            tmpFile = new File(getTmpFolder().getPath(), fileName.replaceFirst("\\.msg$", " (" + i + ").msg"));
         }
         tmpFile.deleteOnExit();
         // SaveAs is given only a path, so Outlook uses its default format for the file.
         saveResult = Dispatch.call(mailItem, "SaveAs", tmpFile.getAbsolutePath()); 
         retArray.add(tmpFile);

         // The file's timestamp becomes the mail's received time, provided Outlook actually
         // created the file.
         if (receivedDate != null && tmpFile.exists()) { tmpFile.setLastModified(receivedDate.getTime()); }

                           
         try {                           
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
            // Same five-field format as for attachments, except that the third field is the
            // subject rather than a file name.
            String dropOutlookParams = URLEncoder.encode(senderName != null && senderName.getString() != null ? senderName.getString() : "", "UTF-8") 
                                     + "\", \"" + URLEncoder.encode(senderEMailAddress != null && senderEMailAddress.getString() != null ? senderEMailAddress.getString() : "", "UTF-8")
                                     + "\", \"" + URLEncoder.encode(subject != null && subject.getString() != null ? subject.getString() : "", "UTF-8")
                                     + "\", \"" + (receivedDate != null ? sdfDate.format(receivedDate) : "")
                                     + "\", \"" + (receivedDate != null ? sdfTime.format(receivedDate) : "");
            if (announceOutlookDrop) {                        
               System.out.println("UploadThread() - calling javascript dropOutlook() start");                                                                                                                                                     
               appletContext.showDocument(new URL("javascript:dropOutlook(\"" + dropOutlookParams + "\")"));
               System.out.println("UploadThread() - calling javascript dropOutlook() end"); 
            }
         } catch (Exception e) {}                                                    

      } finally {
         if (attachmentCount != null) {
            attachmentCount.safeRelease();
            attachmentCount = null;
         }
         if (attachments != null) {
            attachments.safeRelease(); 
            attachments = null;
         }         
         if (saveResult != null) {
            saveResult.safeRelease();
            saveResult = null;
         }
         if (receivedTime != null) {
            receivedTime.safeRelease();
            receivedTime = null;
         }
         if (body != null) {
            body.safeRelease();
            body = null;
         }
         if (subject != null) {
            subject.safeRelease();
            subject = null;
         }
         if (senderEMailAddress != null) {
            senderEMailAddress.safeRelease();
            senderEMailAddress = null;
         }         
         if (senderName != null) {
            senderName.safeRelease();
            senderName = null;
         }
      }       
      
      // Holds exactly one file, added just after SaveAs; if SaveAs throws, that exception leaves
      // the method before this line.
      return retArray.get(0);
   }   
   
  /**
   * Builds a path in the temp folder from the last path element of the name and rejects any name
   * whose canonical parent is not the temp folder, such as "..". An IOException during
   * canonicalisation is turned into the same IllegalArgumentException.
   */
  private static File getTmpFile(String fileName) {
     File folder = getTmpFolder();
     File tmpFile = new File(folder.getPath(), new File(fileName).getName());
     try {
        if (!folder.getCanonicalFile().equals(tmpFile.getCanonicalFile().getParentFile())) {
           throw new IllegalArgumentException("Invalid attachment file name: " + fileName);
        }
     } catch (IOException e) {
        throw new IllegalArgumentException("Invalid attachment file name: " + fileName, e);
     }
     return tmpFile;
  }

  /**
   * Turns a subject into a .msg name: a leading dot becomes "_" so the file is not hidden, and
   * every character outside hyphen, ASCII letters, German umlauts and ß, digits, underscore,
   * space, @, dot, tilde, $ and parentheses becomes "_".
   */
  private static String toFileName(String s) {
     int maxSize = 80;
     String r = "";     
     if (s == null) {
        r = "(No subject)";
     } else {
        r = s.replaceFirst("^\\.", "_");
        // Example: ".hidden: re/x?" becomes "_hidden: re/x?" and then "_hidden_ re_x_", and the
        // method returns "_hidden_ re_x_.msg".
        r = r.replaceAll("[^\\-A-Za-zÄÖÜäöüß0-9_ @.~$()]", "_");
     }
     // The name is cut to 80 characters before ".msg" is added, so the result is at most 84
     // characters long.
     if (r.length() > maxSize) {
        r = r.substring(0, maxSize);
     }
     // A subject that is empty or only whitespace after cleaning falls back to "(No subject)", the
     // same as a null subject.
     if (r == null || r.trim().length() == 0) {
        r = "(No subject)";
     }
     r = r + ".msg";
     return r;
  }  
   
   /**
    * Returns Outlook's version string, or "" when any Exception occurs while connecting or reading
    * it; the result of LibraryLoader.load() is not checked here.
    */
   public static String getVersion() {
      LibraryLoader.load();
      ActiveXComponent outlook = null;             // activex handle on outlook
      Dispatch outlookObject = null;
      Variant version = null;
      try {
         outlook = new ActiveXComponent("Outlook.Application");
         outlookObject = outlook.getObject();
         version = Dispatch.get(outlookObject, "Version");
         // The string is taken before the finally releases the Variant, so releasing it does not
         // affect the value returned.
         return version.toString();
      } catch (Exception thrEx) {
         return "";
      } finally {
         if (version != null) {
            version.safeRelease();
            version = null;
         }
         if (outlookObject != null) {
            // Each release has its own empty catch, so one failing release does not skip the ones
            // after it.
            try {
               outlookObject.safeRelease();
            } catch (Exception x) {}
            outlookObject = null;
         }
         if (outlook != null) {
            try {
               outlook.safeRelease();
            } catch (Exception x) {}
            outlook = null;
         }
      }         
   }  
   
   /**
    * Prefixes each message with the class name so these lines can be told apart from the plain
    * println output elsewhere in the class.
    */
   private static void log(String msg) {
      System.out.println(Outlook.class.getName() + " " + msg);
   }
}
