/*
 * Holds the shared preference file names, each prefixed with this package's name, that the rules
 * updater uses to pass and remember rule XML.
 */
package com.motorola.contextual.fw.importer;

public interface Constants {
    String PACKAGE = Constants.class.getPackage().getName();
    String RULES_UPDATER_SHARED_PREFERENCE = PACKAGE + ".rulesupdaterprefernce";
    String BACKUP_MYRULES_SHARED_PREFERENCE = PACKAGE + ".backupmyrules";
    String RESTORE_MYRULES_SHARED_PREFERENCE = PACKAGE + ".restoremyrules";
    String NEWRULES_UPDATER_SHARED_PREFERENCE = PACKAGE + ".newrules";
}
