# ServerAdmin:/vs/log: only its save panel is referenced, by the dashboard.

action serverAction
