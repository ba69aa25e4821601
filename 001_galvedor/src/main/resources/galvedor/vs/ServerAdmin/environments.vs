# ServerAdmin:/vs/environments: only its save panel is referenced, by the dashboard.

action serverAction
