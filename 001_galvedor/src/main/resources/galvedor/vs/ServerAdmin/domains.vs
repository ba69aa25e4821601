# ServerAdmin:/vs/domains: only its save panel is referenced, by the dashboard.

action serverAction
