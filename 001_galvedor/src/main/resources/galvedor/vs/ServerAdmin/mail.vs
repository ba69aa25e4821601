# ServerAdmin:/vs/mail: the mail senders, their queues and the orphan queue directories.

table  mail/senders name,default,hostPort,defaultSender,directory,waiting,state
table  mail/orphans directory,mails
field  mail/status string
action mail/refreshList
action mail/add
action mail/rename
action mail/makeDefault
action mail/remove
action mail/orphanMoveTo
action mail/orphanDelete

field  mail/edit/name string
field  mail/edit/host string
field  mail/edit/port integer
field  mail/edit/startTLS boolean
field  mail/edit/serverIDCheck boolean
field  mail/edit/defaultSender string
field  mail/edit/defaultReplyTo string
field  mail/edit/defaultBCCs string
field  mail/edit/directory string
field  mail/edit/userName string
field  mail/edit/password password
field  mail/edit/testTo string
field  mail/edit/testStatus string
action mail/edit/testMail

field  mail/nameDialog/title string
field  mail/nameDialog/name string
field  mail/nameDialog/errorMessage string
action mail/nameDialog/save

action menu/account
