/*
 * Holds the client-side script shared by the administrative pages. The HTML builder implements
 * this interface to reach it, places the script between the page head and body, and wires its
 * generated buttons to the script's two functions.
 */
package fenvaza.server.webservice;

/**
 * A collection of static constants that are used throughout the Ivory 3270
 * gateway's administrative user interface.
 */
public interface WsAdminConstants
{
  /**
   * A page-level flag lets only the first submission through, so repeated clicks cannot post the
   * form twice. Before submitting, both paths write the chosen value into the form's hidden
   * selection field, so every form using them must carry a field with exactly that name.
   */
  public static final String JAVA_SCRIPT = 
    "<script language=\"JavaScript\">\n"                                               +
    "cansubmit = 'true';\n"                                                            +
    "function confirmsubmit(form,selectedVal,remoteUser)\n"                            +
    "{\n"                                                                              +
    "    if (confirm(\"Are you sure you want to disconnect client \" + remoteUser + \"?\"))\n" +
    "        dosubmit(form,selectedVal);\n"                                            +
    "}\n"                                                                              +
    "function dosubmit(form,selectedVal)\n"                                   +
    "{\n"                                                                              +
    "    if (cansubmit == 'true')\n"                                                   +
    "    {\n"                                                                          +
    "        cansubmit = 'false';\n"                                                   +
    "        form._ID_gtselected.value = selectedVal;\n"                               +
    "        form.submit();\n"                                                         +
    "    }\n"                                                                          +
    "}\n"                                                                              +
    "</script>";
}
