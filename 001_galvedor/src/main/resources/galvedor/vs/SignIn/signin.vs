# The VS SignIn:/vs/signin: the members of every sign-in screen, one a line.
# Paths are "<screen>/<member>"; every screen is a group.

# Host inputs and entries
field  entry/return string
field  entry/reauthReturn string
field  entry/reauthFor string
field  entry/noticeTitle string
field  entry/noticeText string
action entry/open
action entry/create
action entry/security
action entry/account
action entry/reauth
action entry/notice
action host/cancel
field  app/name string

# start
field  start/subtitle string
field  start/identifier string
field  start/message string
field  start/newHere string
action start/next
action start/passkey
action start/createAccount
action start/language

# classic
field  classic/subtitle string
field  classic/identifier string
field  classic/password password
field  classic/message string
field  classic/newHere string
action classic/signIn
action classic/forgot
action classic/createAccount
action classic/language

# choose
field  choose/subtitle string
field  choose/status string
field  choose/account1 string
action choose/pick1
action choose/remove1
field  choose/account2 string
action choose/pick2
action choose/remove2
field  choose/account3 string
action choose/pick3
action choose/remove3
field  choose/account4 string
action choose/pick4
action choose/remove4
field  choose/account5 string
action choose/pick5
action choose/remove5
action choose/useAnother
action choose/language

# lang
field  lang/current string
action lang/en
action lang/fr
action lang/sv
action lang/back

# password
field  password/identifier string
field  password/chip string
field  password/password password
field  password/message string
action password/signIn
action password/passkey
action password/forgot
action password/changeAccount

# forgot
field  forgot/identifier string
field  forgot/message string
field  forgot/user string
field  forgot/email string
action forgot/send
action forgot/back
action forgot/resetPasswordMail

# sent
field  sent/text string
action sent/back

# reset
field  reset/password password
field  reset/confirm password
field  reset/rules string
field  reset/message string
action reset/save

# resetDone
action resetDone/signIn

# resetInvalid
action resetInvalid/again

# change
field  change/title string
field  change/text string
field  change/identifier string
field  change/current password
field  change/password password
field  change/confirm password
field  change/rules string
field  change/message string
action change/save
action change/back

# create
field  create/name string
field  create/email string
field  create/password password
field  create/confirm password
field  create/rules string
field  create/message string
action create/submit
action create/signIn

# verify
field  verify/title string
field  verify/text string
field  verify/status string
field  verify/message string
action verify/resend
action verify/checked
action verify/later
action verify/signOut
action verify/verifyBack

# service
field  service/title string
field  service/text string
action service/retry
action service/signOut

# totp
field  totp/title string
field  totp/text string
field  totp/code string
field  totp/trust boolean
field  totp/trustText string
field  totp/message string
field  totp/clock string
action totp/verify
action totp/other
action totp/changeAccount

# other
field  other/help string
action other/passkey
action other/totp
action other/recovery
action other/setUpApp
action other/back
action other/changeAccount

# recovery
field  recovery/text string
field  recovery/code string
field  recovery/message string
action recovery/verify
action recovery/continue
action recovery/other
action recovery/setUpApp
action recovery/changeAccount

# protect
field  protect/text string
field  protect/passkeyDescr string
field  protect/totpDescr string
field  protect/message string
action protect/passkey
action protect/totp
action protect/back
action protect/changeAccount

# setup
field  setup/phoneText string
field  setup/qrText string
image  setup/qr
field  setup/keyText string
field  setup/key string
field  setup/code string
field  setup/trust boolean
field  setup/trustText string
field  setup/message string
field  setup/clock string
action setup/open
action setup/turnOn
action setup/startOver
action setup/back

# codes
field  codes/text string
field  codes/list string
field  codes/saved boolean
action codes/continue

# security
field  security/status string
field  security/message string
field  security/password string
action security/change
field  security/email string
field  security/emailNote string
action security/emailChange
action security/resend
field  security/devices string
action security/devicesOpen
field  security/stayTitle string
field  security/stay string
action security/stayChange
field  security/twoStep string
action security/turnOn
field  security/totp string
action security/totpSetUp
action security/totpRemove
field  security/recovery string
action security/newCodes
field  security/firstTitle string
field  security/first string
action security/firstChange
field  security/passkeysTitle string
field  security/passkeys string
action security/passkeyAdd
action security/passkeysOpen
field  security/noticesTitle string
field  security/notices string
action security/noticesChange
action security/back

# email
field  email/text string
field  email/identifier string
field  email/address string
field  email/password password
field  email/message string
action email/save
action email/cancel

# devices
field  devices/status string
field  devices/device1 string
action devices/signOut1
field  devices/device2 string
action devices/signOut2
field  devices/device3 string
action devices/signOut3
field  devices/device4 string
action devices/signOut4
field  devices/device5 string
action devices/signOut5
field  devices/device6 string
action devices/signOut6
field  devices/device7 string
action devices/signOut7
field  devices/device8 string
action devices/signOut8
field  devices/more string
action devices/signOutAll
action devices/back

# stay
field  stay/text string
field  stay/note string
field  stay/account string
action stay/yes
action stay/no

# passkey
field  passkey/title string
field  passkey/text string
field  passkey/message string
field  passkey/goText string
action passkey/go
action passkey/other
action passkey/cancel
action passkey/changeAccount

# offer
field  offer/text string
field  offer/status string
action offer/create
action offer/notNow
action offer/continue

# reauth
field  reauth/text string
field  reauth/chip string
field  reauth/identifier string
field  reauth/password password
field  reauth/message string
action reauth/confirm
action reauth/passkey
action reauth/cancel

# keys
field  keys/status string
field  keys/key1 string
action keys/rename1
action keys/remove1
field  keys/key2 string
action keys/rename2
action keys/remove2
field  keys/key3 string
action keys/rename3
action keys/remove3
field  keys/key4 string
action keys/rename4
action keys/remove4
field  keys/key5 string
action keys/rename5
action keys/remove5
field  keys/key6 string
action keys/rename6
action keys/remove6
field  keys/key7 string
action keys/rename7
action keys/remove7
field  keys/key8 string
action keys/rename8
action keys/remove8
field  keys/more string
field  keys/nameLabel string
field  keys/name string
action keys/save
action keys/cancel
action keys/add
action keys/back

# adminEmail
field  adminEmail/text string
field  adminEmail/address string
field  adminEmail/message string
action adminEmail/save
action adminEmail/signOut

# account
field  account/name string
field  account/email string
action account/security
action account/signOut
action account/signOutForget
action account/close
field  account/accountUser string
field  account/accountPassword1 password
field  account/accountPassword2 password
action account/emailAsUser
action account/accountDone

# userPass (the user name and password form of the wizard)
field  userPass/user string
field  userPass/password password
field  userPass/rememberMe boolean
field  userPass/autoSignIn boolean
field  userPass/languageCode string
field  userPass/language string
field  userPass/providers string
action userPass/signIn
action userPass/createAccount
action userPass/forgotUserPassword

# extSignIn (sign-in with an external provider)
field  extSignIn/authProvider string
field  extSignIn/rememberProvider boolean
action extSignIn/providerSignIn

# changePassword
field  changePassword/newPassword1 password
action changePassword/change

# scan
field  scan/account string
field  scan/qrcode kstring

# info
field  info/fullName string
field  info/firstName string
field  info/lastName string
field  info/phoneType string
field  info/phone string

# notBio
action notBio/proceed
action notBio/cancel
