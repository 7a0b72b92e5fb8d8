/*
 * Lists the .trc trace files found under a trace root and serves the text of one chosen file over
 * HTTP. After setServletContext, init resolves the root from the deploy directory read through
 * IvoryServletLib. createTraceList then walks the tree and flattens it into one list, where each
 * directory holding trace files adds a header entry followed by its file entries. A page reads the
 * list with resetTraceListIndex, incrementTraceListIndex and the getCurrentEntry accessors, which
 * all share one cursor. The request and response must be set before isGetTraceRequest or
 * getTraceFile is called.
 */
package fenvaza.ivory.server.servlet;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.ServerSettings;
import fenvaza.ivory.server.config.ServerUtil;
import fenvaza.ivory.server.logger.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IvoryTraceListHelper implements ILogger{
/**
 * Holds maxNameLength minus minNameLength spaces and is rebuilt by createTraceList. It stays null
 * when no name is longer than the shortest one.
 */
private String datePadding=null;
private String traceRootPath=null;
private String dateFormat="dd-MMM-yyyy HH:mm";
private ServletContext servletContext=null;
private HttpServletRequest request=null;
private HttpServletResponse response=null;
private IvoryServerConstants webXmlParams=new IvoryServerConstants();
private ServerSettings serverSettings=new ServerSettings();
/**
 * Flattened list of EntryContainer objects, either header entries or file entries, in the order
 * the directories were walked.
 */
private ArrayList traceEntries=new ArrayList();
/**
 * Cursor shared by every getCurrentEntry accessor. The caller must keep it between 0 and
 * getTraceListSize()-1, or ArrayList.get throws.
 */
private int entryIndex=0;
/**
 * The name-length bounds are not reset by createTraceList, so they carry over from one rebuild to
 * the next.
 */
private int minNameLength=0;
private int maxNameLength=0;
private boolean traceListBuilt=false;
private class EntryContainer{
public String header;
public String fileName;
public String modifiedDate;
public String link;
public long fileSize;
public boolean isHeader;
}

public IvoryTraceListHelper(){
}

public void setServletContext(ServletContext sc){
servletContext=sc;
}

public ServletContext getServletContext(){
return servletContext;
}

public void setRequest(HttpServletRequest req){
request=req;
}

public HttpServletRequest getRequest(){
return request;
}

public void setResponse(HttpServletResponse res){
response=res;
}

public HttpServletResponse getResponse(){
return response;
}

/**
 * Rebuilds a list that was already built, so the modifiedDate strings follow the new
 * SimpleDateFormat pattern.
 */
public void setDateFormat(String df){
dateFormat=df;
if(traceListBuilt)
createTraceList();
}

public String getDateFormat(){
return dateFormat;
}

//MUST be called before attempting to use helper object
public void init(){
ServerUtil.setMessages(webXmlParams);
serverSettings.setMessages(webXmlParams);
serverSettings.setLogger(this);
IvoryServletLib.loadWebXmlSettings(webXmlParams,servletContext,serverSettings);
serverSettings.loadDefaults();
// For example, a deploy directory "/opt/app" and a web services name "ws" give "/opt/app/ws/". The
// trailing slash is needed because entry paths are appended to this root directly.
traceRootPath=serverSettings.getDeployDirWithoutSlash()+"/"+webXmlParams.getIvoryWebServicesName()+"/";
}

/**
 * Any query string counts, whatever its contents. Only a request without one is treated as a
 * listing request.
 */
public boolean isGetTraceRequest(){
boolean result=false;
String qStr=getRawQueryString();
if(qStr!=null)
result=true;
return result;
}

public int getTraceListSize(){
return traceEntries.size();
}

public void resetTraceListIndex(){
entryIndex=0;
}

public void incrementTraceListIndex(){
entryIndex++;
}

public boolean isCurrentEntryHeader(){

return ((EntryContainer)traceEntries.get(entryIndex)).isHeader;
}

public String getCurrentEntryHeader(){
return ((EntryContainer)traceEntries.get(entryIndex)).header;
}

public String getCurrentEntryTraceFileName(){
return ((EntryContainer)traceEntries.get(entryIndex)).fileName;
}

public String getCurrentEntryTraceLink(){
// The link is the path relative to the trace root, so "sub/a.trc" is encoded as "sub%2Fa.trc". If
// encoding fails, the link is returned unencoded.
String linkRef=((EntryContainer)traceEntries.get(entryIndex)).link;
try{
linkRef=URLEncoder.encode(linkRef,webXmlParams.getUtf8Charset());
}catch(Exception e){
}
return linkRef;
}

public String getCurrentEntryDate(){
return ((EntryContainer)traceEntries.get(entryIndex)).modifiedDate;
}

/**
 * Use on file entries only, since header entries have no fileName. With maxNameLength 12 and a
 * name of 8 characters, 4 spaces are put in front of the date, which lines the dates up in a
 * monospaced listing.
 */
public String getCurrentEntryDatePadded(){
String result=((EntryContainer)traceEntries.get(entryIndex)).modifiedDate;
int padNum=maxNameLength-((EntryContainer)traceEntries.get(entryIndex)).fileName.length();
if(padNum>0)
result=datePadding.substring(0,padNum)+result;
return result;
}

public long getCurrentEntryFileSize(){
return ((EntryContainer)traceEntries.get(entryIndex)).fileSize;
}

public void getTraceFile(){
try{
// Parameter map values are String arrays, and only the first "getfile" value is used.
Hashtable params=new Hashtable(request.getParameterMap());
String[] values=(String[])params.get("getfile");
if((values!=null)&&(values.length>0)){
String fileName=traceRootPath+values[0];
File file=new File(fileName);
// only files below the trace root may be served
if(!file.exists()||!file.getCanonicalPath().startsWith(new File(traceRootPath).getCanonicalPath()+File.separator)){
response.sendError(HttpServletResponse.SC_NOT_FOUND);
}else{
// The file is sent line by line as text/xml, with an Expires header so the response is not cached.
response.setHeader("Content-Type","text/xml");
response.setHeader("Expires","-1") ;
String line=null;
BufferedReader br=new BufferedReader(new FileReader(file));
PrintWriter pw=response.getWriter();
line=br.readLine();
while(line!=null){
pw.println(line);
line=br.readLine();
}
br.close();
pw.close();
}
}else{
response.sendError(HttpServletResponse.SC_NOT_FOUND);
}
}catch(Exception e){
// sendError can itself fail, for example once the response is committed, and that second failure
// is ignored.
try{
response.sendError(HttpServletResponse.SC_NOT_FOUND);
}catch(Exception ex2){
}
}
}

public void createTraceList(){
// The list is cleared first, so entries are not repeated. The walk starts at the root, whose
// header is null.
traceEntries.clear();
collectTraceEntries(null);
if(maxNameLength>minNameLength){
datePadding=" ";
// With a minimum of 0 and a maximum of 12, diff is 12, and the loop appends 11 spaces after the
// first, giving 12.
int diff=maxNameLength-minNameLength;
for(int i=1;i<diff;i++)
datePadding+=" ";
}
traceListBuilt=true;
}

/**
 * elem is a path relative to the root that ends in "/", or null for the root itself. Directories
 * are visited depth first.
 */
private void collectTraceEntries(String elem){
String dirName=(elem==null)?traceRootPath:traceRootPath+elem;
File dirFile=new File(dirName);
String[] elems=dirFile.list();
// File.list returns null when the path is not a readable directory, so that branch adds nothing.
if(elems==null)
return;
ArrayList traceFiles=new ArrayList();
ArrayList subDirs=new ArrayList();
for(int i=0;i<elems.length;i++){
String linkRef=(elem==null)?elems[i]:elem+elems[i];
File file2=new File(dirName+elems[i]);
// The name suffix is tested before isDirectory, so anything ending in ".trc" is listed as a file.
if(elems[i].endsWith(".trc")){
EntryContainer fc=new EntryContainer();
fc.fileName=elems[i];
fc.link=linkRef;
fc.modifiedDate=formatModifiedDate(file2.lastModified());
fc.fileSize=file2.length();
traceFiles.add(fc);
}else if(file2.isDirectory()){
// A trailing slash is added so that the next level can append child names directly.
if(!linkRef.endsWith("/"))
linkRef+="/";
subDirs.add(linkRef);
}
}
// A header is added only for a directory that holds trace files. A directory without any still has
// its subdirectories walked.
if(traceFiles.size()>0){
EntryContainer container=new EntryContainer();
container.header=elem;
container.isHeader=true;
traceEntries.add(container);
// Header path lengths count toward maxNameLength, so a long directory path widens the padding for
// every row.
int nLength=(container.header==null)?0:container.header.length();
if(nLength>maxNameLength)
maxNameLength=nLength;
for(int i=0;i<traceFiles.size();i++){
container=(EntryContainer)traceFiles.get(i);
container.isHeader=false;
traceEntries.add(container);
nLength=container.fileName.length();
if(nLength<minNameLength)
minNameLength=nLength;
if(nLength>maxNameLength)
maxNameLength=nLength;
}
}
for(int i=0;i<subDirs.size();i++){
collectTraceEntries((String)subDirs.get(i));
}
}

private String getRawQueryString(){
String qStr=request.getQueryString();
if(qStr!=null){
try{
qStr=URLDecoder.decode(qStr,webXmlParams.getUtf8Charset());
}catch(Exception e){
}
}
return qStr;
}

private String formatModifiedDate(long lm){
// A new SimpleDateFormat is made on each call because that class is not thread safe and dateFormat
// may change between calls.
return new SimpleDateFormat(dateFormat).format(new Date(lm));
}

/**
 * Empty on purpose. It exists only so the helper can act as the ILogger for ServerSettings.
 */
public void log(String messageString){
}

}
