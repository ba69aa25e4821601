# ServerAdmin:/vs/sessions: only its save panel is referenced, by the dashboard.

action serverAction
