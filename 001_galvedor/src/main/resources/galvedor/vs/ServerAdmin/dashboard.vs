# ServerAdmin:/vs/dashboard: server state, statistics and the save state of the settings.

field  dashboard/time/current long
field  dashboard/time/start long
field  dashboard/time/elapsed long

field  dashboard/trans/rcvTotal long
field  dashboard/trans/rcvPerMinute double
field  dashboard/trans/rcvAvgSize long
field  dashboard/trans/rcvTotalSize long
field  dashboard/trans/u_rcvTotalSize string
field  dashboard/trans/sentTotal long
field  dashboard/trans/sentPerMinute double
field  dashboard/trans/sentAvgSize long
field  dashboard/trans/sentTotalSize long
field  dashboard/trans/u_sentTotalSize string

field  dashboard/sess/appPeak integer
field  dashboard/sess/appCurr integer
field  dashboard/sess/appWarn integer
field  dashboard/sess/appMax integer
field  dashboard/sess/appProgress double
field  dashboard/sess/userPeak integer
field  dashboard/sess/userCurr integer
field  dashboard/sess/userWarn integer
field  dashboard/sess/userMax integer
field  dashboard/sess/userProgress double
field  dashboard/sess/license kstring
field  dashboard/sess/totalPeak integer
field  dashboard/sess/totalCurr integer
field  dashboard/sess/totalWarn integer
field  dashboard/sess/totalMax integer
field  dashboard/sess/totalProgress double
action dashboard/sess/change

field  dashboard/web/endedNow long
field  dashboard/web/endedSince long
field  dashboard/web/behindNow long
field  dashboard/web/behindSince long
field  dashboard/web/patchedNow long
field  dashboard/web/patchedSince long
field  dashboard/web/notAssessedNow long
field  dashboard/web/notAssessedSince long
field  dashboard/web/start long
field  dashboard/web/tableAsOf string

field  dashboard/os/osName string
field  dashboard/os/osVersion string
field  dashboard/os/osArchitecture string
field  dashboard/os/availableProcessors integer
field  dashboard/os/systemLoadAverage double
field  dashboard/os/totalJVMMemorySize long
field  dashboard/os/freeJVMMemorySize long
field  dashboard/os/progressJVM double
field  dashboard/os/u_totalJVMMemorySize string
field  dashboard/os/u_freeJVMMemorySize string
field  dashboard/os/totalPhysicalMemorySize long
field  dashboard/os/freePhysicalMemorySize long
field  dashboard/os/committedVirtualMemorySize long
field  dashboard/os/progressPhysical double
field  dashboard/os/u_totalPhysicalMemorySize string
field  dashboard/os/u_freePhysicalMemorySize string
field  dashboard/os/u_committedVirtualMemorySize string
field  dashboard/os/totalSwapSpaceSize long
field  dashboard/os/freeSwapSpaceSize long
field  dashboard/os/progressSwap double
field  dashboard/os/u_totalSwapSpaceSize string
field  dashboard/os/u_freeSwapSpaceSize string
field  dashboard/os/systemCPULoad double
field  dashboard/os/processCPULoad double
field  dashboard/os/processCPUTime long
action dashboard/os/refresh
action dashboard/os/history
action dashboard/os/compact

field  dashboard/server/supervisor string
field  dashboard/server/pending string
field  dashboard/server/updateFiles string
field  dashboard/server/updateFile string
field  dashboard/server/updateHint string
field  dashboard/server/password password
field  dashboard/server/message string
action dashboard/server/refresh
action dashboard/server/choose
action dashboard/server/restart
action dashboard/server/update
action dashboard/server/stop

# save state: the count is incremented, the flags are unboxed, so they start set
field  saveCount integer 0
field  saveMessage string
field  save boolean false
field  restart boolean false
action saveSettings
action updateSave
action resetSave

action showMenu
action menu/account
