# ServerAdmin:/vs/groups: only its save panel is referenced, by the dashboard.

action serverAction
