/*
 * Runs rule import and export work off the main thread. The service hands each start intent to a
 * static single-thread executor, where a ProcessRulesWithServer job reads the download flag and
 * rule type and exchanges rule XML with the device setup provider through BlurDeviceSetupProxy.
 * Results go to the rules importer by writing XML into a shared preference and then broadcasting a
 * CANNED_RULES intent. A private preference file remembers each rule's key and XML, so later
 * updates forward only new or changed rules. When a job ends it posts a message to the service's
 * handler, which stops the service.
 */
package com.motorola.contextual.fw.importer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.motorola.contextual.fw.util.BlurDeviceSetupProxy;
import com.motorola.contextual.fw.util.Util;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RulesUpdaterService extends Service implements Constants{

    private static final String TAG = RulesUpdaterService.class.getSimpleName();

    /**
     * Static and single-threaded, so jobs from every start command run one at a time, in the order
     * they were submitted, and never concurrently with each other.
     */
    private static final ExecutorService QUEUE_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Any message it gets stops the service; the jobs send exactly one such message each, at the
     * end of run().
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage (Message msg) {
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // process rules with server; the handler stops the service when the operation is done
        QUEUE_EXECUTOR.submit(new ProcessRulesWithServer(mHandler, this, intent));
        // Not sticky, so the system does not recreate the service just to deliver a null intent
        // after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind support not available");
        // Binding is not offered; callers start the service with an intent instead.
        return null;
    }

    /**
     * One unit of work per start command; its fields hold that command's extras and the XML it
     * gathers while running.
     */
    private static class ProcessRulesWithServer implements Runnable {

        Handler callBackHandle = null;
        private Context mContext;
        private boolean isDownload = false;
        int ruleType = 0;
        /**
         * Set only on the export path, from the backup preference of the smartrules package.
         */
        String xmlStringToServer = null;
        /**
         * Filled by getKeyXmlMapping with each serialized NEXT_CONTENT element; the update path
         * appends it after the changed rules.
         */
        StringBuilder mNextContentFromServer =  new StringBuilder();

        public ProcessRulesWithServer (Handler callBack, Context context, Intent intent) {
            callBackHandle = callBack;
            mContext= context;
            // Same defaults as the receiver. Type 0 matches no branch in run(), so such a job only
            // sends the completion message.
            isDownload = intent.getBooleanExtra("com.motorola.contextual.intent.extra.IS_DOWNLOAD", true);
            ruleType = intent.getIntExtra("com.motorola.contextual.smartrules.importtype", 0);

        }

        @Override
        public void run() {
            // Lowest priority, so the parsing and provider work yields to other threads.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            Thread.currentThread().setName("BlurUpdaterService");

            // Branches on the type. Type 4 with download restores MyRules and type 4 without
            // download exports them. Type 5 merges new rules and type 6 reads the app version
            // entry. For example, type 5 with download false still takes the merge branch, since
            // that branch ignores the flag.
            if ((ruleType == 4)  && isDownload) { //Download MyRules from Blur
                String xmlStringFromServer = BlurDeviceSetupProxy.readDeviceSetupProvider(mContext, "com.motorola.contextual.myrules");
                if (!Util.isNull(xmlStringFromServer)) {
                    //do basic checks on string from server
                   if(!doesSmartRuleExist(xmlStringFromServer)) {
                       // A string with no SMARTRULE child under RULES is dropped, which makes the
                       // importer broadcast carry type 6 instead of 4.
                       xmlStringFromServer = null;
                   }
                }
                sendIntentForMyRulesToRulesImporter(mContext, xmlStringFromServer);
            }
            // exportToBlur - process user selected rule XML
            else if ((ruleType == 4) && !isDownload) {
                    try {
                        // The backup XML lives in the smartrules package's preferences, so a
                        // context for that package is needed to open them. If the package isn't
                        // found, the exception is printed and xmlStringToServer keeps its earlier
                        // value.
                        Context rulesContext = mContext.createPackageContext("com.motorola.contextual.smartrules", Context.CONTEXT_RESTRICTED);
                        SharedPreferences myRulesPreference = rulesContext.getSharedPreferences(BACKUP_MYRULES_SHARED_PREFERENCE, Context.MODE_WORLD_READABLE);
                        xmlStringToServer = myRulesPreference.getString("com.motorola.contextual.smartrules.xmlcontent", "");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // The XML is written to the provider under the myrules key only when
                    // Util.isNull accepts it; otherwise only an error is logged.
                    if (!Util.isNull(xmlStringToServer)) {
                        // write device setup provider
                        BlurDeviceSetupProxy.setDeviceSetupProvider(mContext.getContentResolver(), "com.motorola.contextual.myrules", xmlStringToServer);
                    } else {
                        Log.e(TAG, "Export XML String is Empty, Rule Export failed");
                    }
             //update rules from blur
            } else if (ruleType == 5) {
                // Reads the newrules entry from the provider regardless of the download flag.
                String xmlStringFromServer = BlurDeviceSetupProxy.readDeviceSetupProvider(mContext, "com.motorola.contextual.newrules");
                if (!Util.isNull(xmlStringFromServer)) {
                      // parse from xml and create keyXmlServerMap {key, xml}
                    HashMap<String, String> keyXmlServerMap = getKeyXmlMapping(xmlStringFromServer);
                    // An empty map means no SMARTRULE with a usable KEY was found, so nothing is
                    // imported even if NEXT_CONTENT was present.
                    if (!keyXmlServerMap.isEmpty()) {
                        Iterator<Map.Entry<String, String>> iter = keyXmlServerMap.entrySet().iterator();

                        //get stored rule keys and xml rules
                        SharedPreferences prefs = mContext.getSharedPreferences(RULES_UPDATER_SHARED_PREFERENCE,
                                Context.MODE_PRIVATE);
                        // Read from SharedPreference
                        if (!prefs.getAll().isEmpty()) {
                            // The stored map holds each rule key mapped to its full SMARTRULE XML,
                            // as written by updateRulesUpdaterPreference.
                            HashMap<String, String> ruleKeyPrefMap = (HashMap<String, String>) prefs.getAll();
                            // collect all rules whose key and xml don't match the stored ones
                            boolean sendXml = false;
                            // Example: stored {A: x} and server {A: x, B: y} sends
                            // <RULES>y</RULES> and stores B. Server {A: x2} sends
                            // <RULES>x2</RULES> and A's stored value becomes x2. Server {A: x}
                            // with no NEXT_CONTENT sends nothing.
                            StringBuilder xml = new StringBuilder();
                            xml.append("<RULES>");

                            while (iter.hasNext()) {
                                Map.Entry<String, String> entry = iter.next();
                                String key = entry.getKey();
                                String value = entry.getValue();

                                boolean matched = false;
                                // A key missing from storage gives null, so a new rule counts as
                                // unmatched.
                                String prefValue = ruleKeyPrefMap.get(key);
                                if (prefValue != null && prefValue.equals(value)) {
                                    matched = true;
                                }
                                // rule not present or changed on the server, so update shared preference with the new rule
                                if (!matched) {
                                    // Each changed rule is stored as soon as it is found, before
                                    // any broadcast is sent.
                                    updateRulesUpdaterPreference(key, value);
                                    xml.append(value);
                                    sendXml = true;
                                }
                            }
                            // include next content
                            if (mNextContentFromServer.toString().length() > 0) {
                                // NEXT_CONTENT is not tracked in the preference file, so it is
                                // forwarded whenever present, even when no rule changed.
                                xml.append(mNextContentFromServer);
                                sendXml = true;
                            }
                            // Keys that are stored but no longer sent by the server stay in the
                            // preferences and add nothing to the output.
                            xml.append("</RULES>");
                            // create intent and broadcast
                            if (sendXml) {
                                sendIntentForNewRulesImporter(mContext, xml.toString());
                            }
                        } else { // Shared Preference is empty Rules was never imported before, import Rules from this string
                            // First import: every rule is recorded, then the server string is
                            // forwarded unchanged. Any NEXT_CONTENT therefore travels inside that
                            // string rather than from mNextContentFromServer.
                            while (iter.hasNext()) {
                                Map.Entry<String, String> entry = iter.next();
                                updateRulesUpdaterPreference(entry.getKey(), entry.getValue());
                            }
                            sendIntentForNewRulesImporter(mContext, xmlStringFromServer);
                        }
                    } else {
                        Log.w(TAG, "Data from server is empty");
                    }
                }
            } else if (ruleType == 6) { // read app version from Blur
                // The returned string is not used in this branch.
                BlurDeviceSetupProxy.readDeviceSetupProvider(mContext, "com.motorola.contextual.myappversion");
            }
            // Sent on every path, including type 0 and unknown types, so every job ends by
            // stopping the service.
            Message responseMsg = Message.obtain();
            responseMsg.setTarget(callBackHandle);
            responseMsg.sendToTarget();

        }

        /**
         * Serializes a node, including its own start and end tags, to a string. On any failure it
         * logs and returns an empty string.
         */
        private String getXmlTreeIn(Node node) {
            String result = "";
            try {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                // Dropping the declaration lets the fragment be placed inside <RULES> without a
                // header in the middle of the document.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                Source src = new DOMSource(node);
                StringWriter buffer = new StringWriter();
                Result dest = new StreamResult(buffer);
                transformer.transform(src, dest);
                result = buffer.toString();
            } catch (Exception e) {
                Log.e(TAG, "Unable to get XML tree inside " + node.getNodeName() + " " + e.getMessage());
            }
            return result;
        }

        /**
         * Looks only at direct children of the first RULES element. For example,
         * <RULES><SMARTRULE/></RULES> gives true, while a SMARTRULE nested deeper, a missing RULES
         * element or an unparsed document gives false.
         */
        private boolean doesSmartRuleExist(String xml) {
            //check if <SMARTRULE> tag exists
            Node curNode = null;
            Document doc = Util.getParsedDoc(xml);
            if (doc != null) {
                NodeList rulesChildNodes = getRulesChildNodes(doc);
                if (rulesChildNodes != null) {
                    for (int i = 0; i < rulesChildNodes.getLength(); i++) {
                        curNode = rulesChildNodes.item(i);
                        if (curNode.getNodeName().equals("SMARTRULE"))
                        {
                            return true;
                        }
                    }

                } else {
                    Log.e(TAG, "No Child Nodes");
                }
            } else {
                Log.e(TAG, "doc is null");
            }


            return false;
        }

        /**
         * Maps each rule's key to that rule's XML. As a side effect it appends every NEXT_CONTENT
         * element to mNextContentFromServer, so calling it twice in one job would append that
         * content twice.
         */
        private HashMap<String, String> getKeyXmlMapping(String ruleXml) {
            HashMap<String, String> keyXmlMap = new HashMap<String, String>();

         // only <SMARTRULE> and <NEXT_CONTENT> nodes inside <RULES> are used, any other node is ignored
            Node curNode = null;
            Document doc = Util.getParsedDoc(ruleXml);
            if (doc != null) {
                NodeList rulesChildNodes = getRulesChildNodes(doc);
                if (rulesChildNodes != null) {
                    for (int i = 0; i < rulesChildNodes.getLength(); i++) {
                        curNode = rulesChildNodes.item(i);
                        String curNodeName = curNode.getNodeName();
                        if (curNodeName.equals("SMARTRULE")) {
                            XPathFactory factory = XPathFactory.newInstance();
                            XPath xpath = factory.newXPath();
                            // Each SMARTRULE is serialized and parsed again as its own document,
                            // so the absolute path /SMARTRULE/RULEINFO/KEY resolves against that
                            // rule alone.
                            String smartRuleXml = getXmlTreeIn(curNode);
                            Document document = Util.getParsedDoc(smartRuleXml);
                            try {
                                Node keyNode = (Node) xpath.evaluate("/SMARTRULE/RULEINFO/KEY", document, XPathConstants.NODE);
                                // The key is the value of KEY's first child, normally its text;
                                // for example, <KEY>abc</KEY> maps abc to the whole rule XML. A
                                // rule whose KEY is missing or empty is skipped, and a later rule
                                // with the same key replaces an earlier one.
                                if ((keyNode != null) && (keyNode.getNodeType() == Node.ELEMENT_NODE) && keyNode.getFirstChild() != null) {
                                    keyXmlMap.put(keyNode.getFirstChild().getNodeValue(), smartRuleXml);
                                } else {
                                    Log.e(TAG,"keyNode is null");
                                }
                            } catch (XPathExpressionException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                         //get next content
                         } else if (curNodeName.equals("NEXT_CONTENT")) {
                             mNextContentFromServer.append(getXmlTreeIn(curNode));
                         }

                     }
                } else {
                    Log.e(TAG, "child nodes are null under RULES");
                }
            } else {
                Log.e(TAG, "doc is null");
            }
            return keyXmlMap;
        }

        /**
         * Uses the first RULES element anywhere in the document and returns all of its child
         * nodes, text nodes included. Returns null when there is no RULES element.
         */
        private NodeList  getRulesChildNodes(Document doc) {
            Node rulesNode = doc.getElementsByTagName("RULES").item(0);
            if (rulesNode == null) {
                return null;
            }
            return rulesNode.getChildNodes();
        }

        /**
         * The XML travels through the newrules preference file rather than in the intent, so it is
         * stored before the broadcast goes out.
         */
        private void  sendIntentForNewRulesImporter(Context context, String xml) {
            storeXmlForSharing(context, NEWRULES_UPDATER_SHARED_PREFERENCE, xml);
            Intent intent = new Intent("com.motorola.rules.launch.CANNED_RULES");
            intent.putExtra("com.motorola.contextual.smartrules.importtype", 5);
            context.sendBroadcast(intent);
        }

        private void  sendIntentForMyRulesToRulesImporter(Context context, String xml) {
            Intent intent = new Intent("com.motorola.rules.launch.CANNED_RULES");
            // XML that Util.isNull rejects sends type 6 with nothing stored. Otherwise the XML
            // goes into the restore preference and type 4 is sent.
            if (Util.isNull(xml)) {
                intent.putExtra("com.motorola.contextual.smartrules.importtype", 6);
            } else {
                storeXmlForSharing(context, RESTORE_MYRULES_SHARED_PREFERENCE, xml);
                intent.putExtra("com.motorola.contextual.smartrules.importtype", 4);
            }
            context.sendBroadcast(intent);
        }

        private void updateRulesUpdaterPreference(String key, String value) {
            // Private file holding one entry per rule key.
            SharedPreferences prefs = mContext.getSharedPreferences(RULES_UPDATER_SHARED_PREFERENCE,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // commit() writes synchronously on the worker thread before the caller moves on.
            editor.commit();
        }

        private void storeXmlForSharing(Context context, final String prefName,final String xml) {
            SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_WORLD_READABLE);
            SharedPreferences.Editor editor = pref.edit();
            // Cleared first, so the file holds only the latest XML under its single key.
            editor.clear();
            editor.putString("com.motorola.contextual.smartrules.xmlcontent", xml);
            editor.commit();
        }
    }
}
