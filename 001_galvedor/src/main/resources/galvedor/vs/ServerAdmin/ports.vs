# ServerAdmin:/vs/ports: the web server port configurations and their controllers.

table  ports/portList name,type,portUsed,state,port,bind,LE-domain,descr
field  ports/lastPortOp string
action ports/refresh
action ports/add
action ports/edit
action ports/delete
action ports/start
action ports/open
action ports/close
action ports/stop

field  portDetails/name string
field  portDetails/portUsed integer
field  portDetails/port integer
field  portDetails/description string
field  portDetails/bind string
field  portDetails/protocol string
field  portDetails/errorMessage string
# the stored protocol is the row index: 0 = HTTP, 1 = HTTPS
table  portDetails/protocols name
row    portDetails/protocols HTTP
row    portDetails/protocols HTTPS
choice portDetails/protocol portDetails/protocols
table  portDetails/domains domain
table  portDetails/selectedDomains domain
action portDetails/addDomain
action portDetails/deleteDomain
action portDetails/save

action serverAction
action menu/account
