# ServerAdmin:/vs/settings: the server settings form.

field  settings/general/description string
field  settings/general/defaultEnvironment string
table  settings/general/environments name

field  settings/database/autoCreateTable boolean
field  settings/database/databaseDirectory string
field  settings/database/hostname string
field  settings/database/portNumber integer
field  settings/database/autoStartServer boolean
field  settings/database/stateConnection string
action settings/database/resetPort
action settings/database/testConnection

field  settings/logging/fileName string
field  settings/logging/fileLogMaxSize integer
# the stored $logLevel is the row index + 1
table  settings/logging/logLevelTable level
row    settings/logging/logLevelTable SEVERE
row    settings/logging/logLevelTable WARNING
row    settings/logging/logLevelTable INFO
row    settings/logging/logLevelTable CONFIG
row    settings/logging/logLevelTable FINE
row    settings/logging/logLevelTable FINER
row    settings/logging/logLevelTable FINEST
row    settings/logging/logLevelTable ALL
field  settings/logging/logToConsole boolean
field  settings/logging/historySize integer
action settings/logging/resetLoggingMaxSize
action settings/logging/resetHistoryLog

field  settings/uploadFiles/allowUploadFiles boolean
field  settings/uploadFiles/fileUploadMaxSize integer
field  settings/uploadFiles/stagingDirectory string
field  settings/uploadFiles/serverQuota integer
field  settings/uploadFiles/sessionQuota integer
field  settings/uploadFiles/maxFiles integer
field  settings/uploadFiles/chunkSize integer
field  settings/uploadFiles/idleTimeout integer
field  settings/uploadFiles/startTimeout integer
field  settings/uploadFiles/maxPause integer
field  settings/uploadFiles/permittedTypes string
action settings/uploadFiles/resetMaxUpload
action settings/uploadFiles/resetUploadLimits

field  settings/security/maxServerKeyAge integer
action settings/security/resetSecurity

field  settings/webServer/externalServerURL string
field  settings/webServer/rootDirectory string
field  settings/webServer/directoryListing boolean
field  settings/webServer/useGzip boolean

field  settings/authentication/realm string
field  settings/authentication/realmPropertiesFile string
field  settings/authentication/basic boolean

action settings/clients/resetIdleTimeout
action settings/clients/resetDormantTimeout
action settings/clients/resetHearthbeatInterval

field  settings/transaction/minLenght integer
field  settings/transaction/maxLenght integer
field  settings/transaction/count integer
action settings/transaction/resetMinLen
action settings/transaction/resetMaxLen
action settings/transaction/resetCount

field  settings/geolocation/maxHistorySize integer
action settings/geolocation/resetGeolocation

field  settings/settingsValid boolean
action settings/saveSettings

action serverAction
action menu/account
