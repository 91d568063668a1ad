-- Example main.lua: requires the six plugins, calls a few functions of each and prints what
-- comes back and the events that arrive.
local androidPreview = require "plugin.androidPreview"
local orientation = require "plugin.orientation"
local richNotifications = require "plugin.richNotifications"
local textFieldAlert = require "plugin.textFieldAlert"
local utilities = require "plugin.utilities"
local webAuthSession = require "plugin.webAuthSession"

local function printEvent(event)
    local fields = {}
    for key, value in pairs(event) do
        fields[#fields + 1] = key .. "=" .. tostring(value)
    end
    table.sort(fields)
    print("event: " .. table.concat(fields, ", "))
end

orientation.init("landscapeLeft", printEvent)
print("orientation: " .. orientation.getOrientation())

print("richNotifications version: " .. richNotifications.getVersion())
print("notifications allowed: " .. tostring(richNotifications.areNotificationsAllowed()))
richNotifications.askForPermission()
print("notifications allowed after askForPermission: " .. tostring(richNotifications.areNotificationsAllowed()))
local id = richNotifications.scheduleNotification(60, { title = "Bonjour", message = "Time for French", badge = 1 })
print("scheduled notification: " .. id)
richNotifications.cancelNotification(id)

print("microphone permission: " .. utilities.getMicPermissionState())
print("thermal headroom: " .. tostring(utilities.getThermalState()))
utilities.setAppIcon("alternative_icon_2")
local file = io.open(system.pathForFile("hello.txt", system.DocumentsDirectory), "w")
file:write("Bonjour")
file:close()
utilities.shareFile({ filename = "hello.txt", baseDir = system.DocumentsDirectory })
print("shared hello.txt")

androidPreview.show("notification_image.png")
print("previewing notification_image.png")

print("can open a URL: " .. tostring(webAuthSession.canOpenUrl()))
print("sign-in page opened: " .. tostring(webAuthSession.init("https://example.com/login", "funfrench", false, printEvent)))
webAuthSession.cancel()

textFieldAlert.show("Name", "What is your name?", "your name", "", 16, { "OK", "Cancel" }, printEvent)
print("dialog shown")
