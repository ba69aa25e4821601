# ServerAdmin:/vs/main2: referenced by the dashboard as a field.

field  updateSave boolean
