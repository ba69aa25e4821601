# ServerAdmin:/vs/users: the user accounts and their groups.

table  users/users userName,email,languages,created,lastLogin
action users/refresh
action users/addUser
action users/editUser
action users/deleteUser

field  userDetails/userName string
field  userDetails/email string
field  userDetails/password1 password
field  userDetails/password2 password
# unboxed by the change handler before any user is loaded
field  userDetails/reinitPassword boolean false
field  userDetails/mustChange boolean
field  userDetails/disabledReason string
field  userDetails/created datetime
field  userDetails/lastLogin datetime
field  userDetails/failedLogin datetime
field  userDetails/failCount integer
field  userDetails/confirmText string
field  userDetails/confirmPassword password
table  userDetails/groups name,description
table  userDetails/selectedGroups name,description
action userDetails/addGroup
action userDetails/deleteGroup
action userDetails/save
action userDetails/signOutDevices
action userDetails/resetSignInMethods

action serverAction
action menu/account
