# ServerAdmin:/vs/applications: the configured and loaded applications.

table  applications/applications env,appID,aliases,ports,groups,file
field  applications/rowInfo string
action applications/refresh
action applications/addApp
action applications/editApp
action applications/deleteApp

field  applicationDetails/name string
field  applicationDetails/file string
field  applicationDetails/description string
field  applicationDetails/aliases string
field  applicationDetails/keyGoogleMaps string
field  applicationDetails/env string
field  applicationDetails/errorMessage string
table  applicationDetails/tableEnv name
choice applicationDetails/env applicationDetails/tableEnv
table  applicationDetails/selectedGroups name,description
table  applicationDetails/ports name
table  applicationDetails/selectedPorts name
action applicationDetails/addPort
action applicationDetails/removePort
action applicationDetails/save

action serverAction
action menu/account
