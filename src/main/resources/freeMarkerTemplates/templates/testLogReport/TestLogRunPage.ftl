<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="${charset}">
<title>Run ${run.id?c}</title>
<style>body{font-family:sans-serif}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:2px 6px;vertical-align:top}</style>
</head>
<body>
<p><a href="../../index.html">Suite ${run.suiteRunId?c}</a></p>
<h1>Run ${run.id?c}</h1>
<p>Started: ${start}<br>Duration: ${duration}<br>Result: ${result}<br>Report created: ${timestamp}<br><a href="${download}">Run as JSON</a></p>
<h2>Events</h2>
<table>
<tr><th>#</th><th>Event</th><th>Data</th><th>Actuations</th></tr>
<#list run.events as e>
<tr><td>${e?counter}</td><td>${e.eventName!}</td><td>${e.eventData!}</td><td>
<#list e.actuations![] as a>
<div>${a.actuatorName!}: ${a.result}<#if a.actuationProblemDescription?has_content> - ${a.actuationProblemDescription}</#if>
<#list a.artifactsEntries![] as art> <a href="artifact/${art.path.fileName}">${art.title!art.id?c}</a></#list></div>
</#list>
</td></tr>
</#list>
</table>
</body>
</html>
